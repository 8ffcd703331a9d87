// Stand-in for expo-modules-core (the Expo host, whose JS runtime cannot load on the JVM).
package expo.modules.kotlin.records

/** A value built from a JS object: its properties marked [Field] are set from the keys of the same names; see AppContext.convert. */
interface Record

/** Marks a property of a [Record] that JS reads and writes. */
@Target(AnnotationTarget.FIELD, AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.PROPERTY)
annotation class Field(val key: String = "")
