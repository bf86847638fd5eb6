package com.jalrenia.plugins.eventscheme.generator.constructors

/**
 * Supported class types to be generated.
 *
 */
sealed class ClassType {
   /**
    * A sealed class, so a when over these four kinds can be exhaustive.
    */
   object CLASS : ClassType()
   object INTERFACE : ClassType()
   object OBJECT : ClassType()
   object ENUM : ClassType()
}
