package io.lorvivel.dto

/** Ethnic group of a donor, as written in evidence tables. */
@Suppress("EnumEntryName")
enum class Ethnicity {
    african,
    east_asian,
    european,
    hispanic,
    south_asian,
    unknown
}
