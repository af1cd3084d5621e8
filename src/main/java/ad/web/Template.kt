/*
 * Fills an end-card template by plain text replacement, one key at a time in the map's iteration
 * order. The placeholder is the constant's name exactly as written, so renaming a constant changes
 * the text the template must contain.
 */
package ad.web

/** The placeholders of an end-card template, written `{{KEY}}` in it. */
internal enum class TemplateKey {
    END_CARD_IMAGE_URL,
    ENDCARD_TITLE,
    CTA_TEXT,
    CTA_IMAGE_URL,
    BRAND_COLOR,
    BRAND_TEXT_COLOR,
}

internal object TemplateFiller {
    fun fill(template: String, values: Map<TemplateKey, String>): String =
        values.entries.fold(template) { html, (key, value) -> html.replace("{{${key.name}}}", value) }
}

internal object TemplateDefaults {
    /** Text colour on the brand colour: white reads well on the default #5856D6. */
    fun brandTextColor(): String = "#FFFFFF"
}
