// Stand-in for expo-modules-core (the Expo host, whose JS runtime cannot load on the JVM).
package expo.modules.kotlin.types

/** An enum that JS passes as the string of its first constructor property (or its name). */
interface Enumerable
