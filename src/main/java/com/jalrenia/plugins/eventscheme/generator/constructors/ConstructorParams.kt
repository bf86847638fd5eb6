package com.jalrenia.plugins.eventscheme.generator.constructors

import com.jalrenia.plugins.eventscheme.parser.data.Type
import com.jalrenia.plugins.eventscheme.parser.data.TypeParams

/**
 * Data class to represent the parameters of a constructor.
 *
 */
data class ConstructorParams constructor(
   val visibleModifier: VisibleModifier,
   val name: String,
   val formattedName: String,
   val type: Type,
   val typeParams: TypeParams,
   val description: String
)
