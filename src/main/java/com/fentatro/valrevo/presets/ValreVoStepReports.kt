package com.fentatro.valrevo.presets

/** The reports of an analysis step, as a pattern element collects them. */
interface ValreVoStepReports
