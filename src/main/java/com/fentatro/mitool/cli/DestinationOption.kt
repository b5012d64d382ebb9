/*
 * Holds a destination's filter as raw text together with its output path.
 */
package com.fentatro.mitool.cli

import java.nio.file.Path

class DestinationOption(val filter: String, val path: Path)
