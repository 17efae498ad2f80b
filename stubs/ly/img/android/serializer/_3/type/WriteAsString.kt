// Stands in for the IMG.LY SDK's serializer annotation WriteAsString (ly.img.android.serializer._3.type), which is
// not served: an enum written by its toString() value and read back by its forValue(String).
package ly.img.android.serializer._3.type

@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class WriteAsString
