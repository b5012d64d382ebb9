/*
 * Generic marker interface that declares no members.
 */
package com.fentatro.mitool.cli

interface MiToolPresetAware<P>
