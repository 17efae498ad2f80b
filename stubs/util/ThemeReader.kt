// Stands in for the IMG.LY PhotoEditor SDK's theme attribute reader (imported as util.ThemeReader), which is not
// served: property delegates with defaults that applyAttributes overwrites from the view's XML attributes and style.
package util

import android.content.Context
import android.content.res.TypedArray
import android.util.AttributeSet
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

class ThemeReader(private val styleable: IntArray) {

  private val attributes = ArrayList<Attribute<*>>()

  private abstract class Attribute<T>(var value: T, val index: Int) : ReadWriteProperty<Any?, T> {
    override fun getValue(thisRef: Any?, property: KProperty<*>): T = value

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
      this.value = value
    }

    abstract fun read(array: TypedArray)
  }

  private fun <T> register(attribute: Attribute<T>): ReadWriteProperty<Any?, T> {
    attributes.add(attribute)
    return attribute
  }

  fun booleanAttribute(default: Boolean, index: Int): ReadWriteProperty<Any?, Boolean> =
    register(object : Attribute<Boolean>(default, index) {
      override fun read(array: TypedArray) { value = array.getBoolean(index, value) }
    })

  fun floatAttribute(default: Float, index: Int): ReadWriteProperty<Any?, Float> =
    register(object : Attribute<Float>(default, index) {
      override fun read(array: TypedArray) { value = array.getFloat(index, value) }
    })

  fun dimensionAttribute(default: Float, index: Int): ReadWriteProperty<Any?, Float> =
    register(object : Attribute<Float>(default, index) {
      override fun read(array: TypedArray) { value = array.getDimension(index, value) }
    })

  /** Integers and colours. */
  fun intAttribute(default: Int, index: Int): ReadWriteProperty<Any?, Int> =
    register(object : Attribute<Int>(default, index) {
      override fun read(array: TypedArray) { value = array.getInt(index, value) }
    })

  /** Overwrites each registered value that the XML attributes or the style set. */
  fun applyAttributes(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) {
    val array = context.obtainStyledAttributes(attrs, styleable, defStyleAttr, defStyleRes)
    try {
      for (attribute in attributes) {
        if (array.hasValue(attribute.index)) attribute.read(array)
      }
    } finally {
      array.recycle()
    }
  }
}
