/*
 * Holds editor settings whose properties are delegates that register themselves in one shared
 * list, in the order they are declared. The position in that list is the key that matches parcel
 * entries, dump entries and change markers to properties. Writing to a parcel stores a count and
 * then one ParcelValue per delegate; the parcel constructor reads them back so each delegate can
 * restore its own entry when it registers. Save states are arrays of per-delegate dumps that are
 * reverted entry by entry. initProperties runs feature checks that lock the delegates whose
 * feature is not unlocked, and a locked delegate then shows its initial or last committed value.
 */
package ly.img.android.pesdk.backend.model.state.manager

import android.os.Parcel
import android.os.Parcelable
import android.util.Log
import parcelutils.ParcelValueHelper
import kotlin.reflect.KProperty
import ly.img.android.Feature
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.kotlin_extension.KParcelable

/**
 * Settings whose properties are backed by [ly.img.android.pesdk.backend.model.state.manager.ImglySettings.ValueDelegate]s.
 * Each delegate registers itself, so it can be dumped, reverted and written to a parcel.
 */
abstract class ImglySettings : Settings<Enum<*>> {
  /**
   * Registration order here is the index shared by parcel entries, dump entries and the change
   * marker array.
   */
  private val properties = ArrayList<PropertyDelegate<out Any?>>()
  /**
   * Becomes true in a delegate's init once any delegate with a revert strategy other than NONE is
   * registered; nothing in this class sets it back to false.
   */
  var changed = false
    private set
  /**
   * Entries read by the parcel constructor, kept at their registration index; each slot is set to
   * null once its delegate has restored from it.
   */
  private val parcelValues: MutableList<ParcelValue?> = ArrayList()

  /**
   * Built on first access only, so delegates registered after that access are missing from the
   * array; for example, three delegates registered before the first call give three entries.
   */
  private val changeMarkerList: Array<Boolean> by lazy {
    Array(properties.size) { properties[it].marksChanges }
  }

  constructor() : super()

  @Throws(CloneNotSupportedException::class)
  public override fun clone(): Any {
    return super.clone()
  }

  override fun hasChanges(): Boolean {
    return onHasChanges()
  }

  /** Takes the current values as the initial ones (e.g. after a source was loaded). */
  protected fun commitState() {
    properties.forEach { it.commit() }
  }

  /** Whether any property differs from its initial value; subclasses may judge otherwise. */
  protected open fun onHasChanges(): Boolean = properties.any { it.hasChanges() }

  /**
   * Saves the state to an a [Parcel]
   */
  override fun writeToParcel(dest: Parcel, flags: Int) {
    super.writeToParcel(dest, flags)

    // The count comes first so the parcel constructor knows how many ParcelValue entries follow,
    // and the entries follow in registration order.
    dest.writeInt(properties.size)
    properties.forEach {
      dest.writeParcelable(ParcelValue(it), 0)
    }
  }

  override fun initProperties() {
    super.initProperties()
    properties.forEach {
      // Decides for each delegate whether it is locked or unlocked; until then each stays
      // UNINITIALIZED, where reads and writes work but no changes are reported.
      it.init()
    }
  }

  /**
   * Restores the state from an a [Parcel]
   */
  @Suppress("LeakingThis")
  protected constructor(parcel: Parcel?) : super(parcel) {
    parcel?.also { source ->

      val loader = ParcelValue::class.java.classLoader
      // Delegates declared in a subclass are built after this body runs, so they take their entry
      // in their own init block at their registration index; the loop below covers delegates
      // already registered.
      val size = source.readInt()
      repeat(size) {
        parcelValues.add(source.readParcelable(loader))
      }
      properties.mapIndexed { index, kProperty ->
        kProperty.restoreFromParcel(parcelCache = parcelValues[index]!!)
        parcelValues[index] = null
      }
    }
  }

  /**
   * Delegate for properties.
   */
  protected inner class ValueDelegate<T : Any?>(
      value: T,

      private val persistentClass: Class<out Any?>?,
      private val revertStrategy: RevertStrategy,
      override val marksChanges: Boolean,
      private val callOnChange: Array<String>,
      private val feature: Feature?,

      private val beforeDump: (() -> Unit)?,
      private val afterDump: (() -> Unit)?,
      private val beforeRevert: (() -> Unit)?,
      private val afterRevert: (() -> Unit)?) : PropertyDelegate<T> {
    /**
     * Current value; defaultValue holds the initial or last committed value, which hasChanges
     * compares against and which readers see while the delegate is locked.
     */
    private var value = value
    private var defaultValue = value
    private var lockState: LockState = LockState.UNINITIALIZED

    init {
      // properties.size equals this delegate's index before it is added, so the parcel entry
      // written at the same position is restored here.
      val parcelValue = parcelValues.getOrNull(properties.size)
      parcelValue?.also {
        restoreFromParcel(parcelValue)
        parcelValues[properties.size] = null
      }
      properties.add(this)
      this@ImglySettings.changed = this@ImglySettings.changed || revertStrategy != RevertStrategy.NONE
    }

    /**
     * Only an unlocked delegate that marks changes can report one; for example, default 0 and
     * value 5 give true, and setting the value back to 0 gives false.
     */
    override fun hasChanges() = when (lockState) {
      LockState.UNINITIALIZED -> false
      LockState.UNLOCKED -> marksChanges && defaultValue != value
      LockState.LOCKED -> false
    }

    override fun getPersistentClass(): Class<out Any?>? = persistentClass

    override fun commit() {
      // A locked value is nulled: its initial value stays what readers see.
      if (lockState != LockState.LOCKED) defaultValue = value
    }

    override fun createDump(): Any? {
      this@ImglySettings.run {
        // The hooks run in the settings' scope; afterDump sits in finally, so it runs even when
        // creating the dump throws.
        beforeDump?.invoke()

        try {
          return SaveState.createDumpByStrategy(this@ValueDelegate.value, revertStrategy)
        } finally {
          afterDump?.invoke()
        }
      }
    }

    @Suppress("UNCHECKED_CAST")
    override fun restoreFromParcel(parcelCache: ParcelValue) {
      // Delegates without a persistent class keep their constructor value; a collection is copied
      // into a new instance of the class resolveInstanceClass returns, and it stays empty if the
      // parcel value is not a collection.
      if (persistentClass != null) {
        if (Collection::class.java.isAssignableFrom(persistentClass)) {
          val collection = ParcelValueHelper.resolveInstanceClass(persistentClass).newInstance() as MutableCollection<Any?>
          (parcelCache.value as? Collection<Any?>)?.also {
            collection.addAll(it)
          }
          value = collection as T
        } else {
          value = parcelCache.value as T
        }
      }
    }

    @Suppress("UNCHECKED_CAST")
    override fun revert(value: Any?): Boolean {
      this@ImglySettings.run {
        beforeRevert?.invoke()
        try {
          // The dump is unwrapped according to the strategy; the list strategy refills the current
          // list in place with the layerSettings of each LayerItem entry and drops all other
          // entries.
          val revertDump = SaveState.unwrapDumpByStrategy(value, revertStrategy)
          when (revertStrategy) {
            RevertStrategy.SETTINGS_LIST_REVERT -> {
              (this@ValueDelegate.value as MutableList<Any?>).also {
                it.clear()
                it.addAll((value as List<Any?>).mapNotNull { v ->
                  (v as? SaveState.LayerItem)?.also { wrapped ->
                    wrapped.unwrap()
                  }?.layerSettings
                })
              }
            }
            RevertStrategy.REVERTIBLE_INTERFACE -> (this@ValueDelegate.value as? StateSaveable<Any?>)?.revertState(revertDump)
            // NONE leaves the value untouched, but afterRevert still runs through finally.
            RevertStrategy.NONE -> return true
            else -> this@ValueDelegate.value = revertDump as T
          }
        } finally {
          afterRevert?.invoke()
        }
        // Returns true whenever no exception escapes.
        return true
      }
    }

    override fun setValue(thisRef: Settings<*>, property: KProperty<*>, value: T) {
      // Unlocked writes notify each name in callOnChange through updateValue; writes before init
      // are stored without notification; locked writes are dropped and only a log line is written.
      when (lockState) {
        LockState.UNLOCKED -> {
          this.value = value
          callOnChange.forEach {
            this@ImglySettings.updateValue(it)
          }
        }
        LockState.UNINITIALIZED -> this.value = value
        LockState.LOCKED -> {
          Log.i("IMGLY", "INFO: Your current licence, doesn't allow editing ${thisRef::class.java.simpleName}. Your changes are ignored")
        }
      }
    }

    override fun getValue(thisRef: Settings<*>, property: KProperty<*>) = if (lockState == LockState.UNLOCKED || lockState == LockState.UNINITIALIZED)
      value else defaultValue

    /**
     * Returns the raw value even while locked; ParcelValue reads it through this method.
     */
    override fun getValue() = value

    @Suppress("UNCHECKED_CAST")
    override fun init() {
      // Without an override of isFeatureUnlocked this is always true, because isBaseUnlocked
      // returns true.
      if (this@ImglySettings.isFeatureUnlocked(feature)) {
        lockState = LockState.UNLOCKED
      } else {
        lockState = LockState.LOCKED
        // A locked delegate holds null, while the property getter keeps returning defaultValue.
        value = null as T
      }
    }

  }

  /**
   * Parcel wrapper
   */
  protected class ParcelValue : KParcelable {
    /**
     * The persistent class is written first as a Serializable and tells ParcelValueHelper how to
     * write and read the value.
     */
    private val persistentClass: Class<out Any?>?
    val value: Any?

    constructor(value: PropertyDelegate<out Any?>) {
      persistentClass = value.getPersistentClass()
      // Without a persistent class no value is kept, so such properties write a null class and
      // restore nothing.
      this.value = if (persistentClass != null) value.getValue() else null
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
      dest.writeSerializable(persistentClass)
      ParcelValueHelper.writeValue(dest, value, persistentClass)
    }


    constructor(parcel: Parcel) {
      // The read order mirrors writeToParcel: the class first, then the value read with that
      // class.
      val temp: Class<out Any?>? = parcel.readSerializable() as? Class<out Any?>
      persistentClass = temp

      this.value = ParcelValueHelper.readValue(parcel, persistentClass)
    }

    companion object {
      /**
       * Android looks up CREATOR as a static field, which JvmField provides.
       */
      @JvmField
      val CREATOR = object : Parcelable.Creator<ParcelValue> {
        override fun newArray(size: Int): Array<ParcelValue?> = arrayOfNulls(size)

        override fun createFromParcel(source: Parcel): ParcelValue {
          return ParcelValue(source)
        }
      }
    }

  }

  protected interface PropertyDelegate<out T> {
    fun getValue(): T
    val marksChanges: Boolean

    fun init()

    fun hasChanges(): Boolean
    fun getPersistentClass(): Class<out Any?>?
    fun createDump(): Any?
    fun revert(value: Any?): Boolean
    fun restoreFromParcel(parcelCache: ParcelValue)

    /** The current value becomes the initial one, so it no longer counts as a change. */
    fun commit()

    /**
     * Set the [value] to the property
     */
    operator fun setValue(thisRef: Settings<*>, property: KProperty<*>, value: @UnsafeVariance T)

    /**
     * Get value of the property. While the property is locked, the default value is returned.
     */
    operator fun getValue(thisRef: Settings<*>, property: KProperty<*>): T
  }

  private enum class LockState {
    /**
     * Value are unlocked and could be used.
     */
    UNLOCKED,
    /**
     * Value are locked. The current licence does not support the Feature.
     */
    LOCKED,

    /**
     * State of the Value is not known yet. Both, [getValue] or [setValue] should be valid, if called.
     */
    UNINITIALIZED
  }

  protected open fun isBaseUnlocked(): Boolean {
    return true
  }

  /**
   * Both methods default to unlocked; subclasses can narrow this for each feature.
   */
  protected open fun isFeatureUnlocked(feature: Feature?): Boolean {
    return isBaseUnlocked()
  }

  /**
   * Markers used inside value dumps.
   */
  private class DumpMarkers {
    /**
     * Wrapped holds dumps of delegates without a persistent class; an Ignored entry is skipped by
     * hasDumpChanges.
     */
    class Wrapped(val value: Any?)
    object Ignored
  }

  override fun createSaveState(): Settings.SaveState = Settings.SaveState(this, dumpValues())

  @Suppress("UNCHECKED_CAST")
  override fun restoreState(saveState: Settings.SaveState) {
    // The result is not used; after reverting, a notification named after the class is sent, for
    // example FooSettings.STATE_REVERTED.
    hasDumpChanges(saveState.dump as Array<Any?>)
    notifyChanged(javaClass.simpleName + ".STATE_REVERTED")
  }

  protected fun dumpValues(): Array<Any?> {
    return properties.map {
      // Dump entry i belongs to delegate i; wrapping marks the entries that hasDumpChanges unwraps
      // before calling revert.
      if (it.getPersistentClass() == null)
        DumpMarkers.Wrapped(it.createDump())
      else
        it.createDump()
    }.toTypedArray()
  }

  /**
   * Returns, for each property in registration order, whether it marks changes.
   */
  protected fun getChangeMarkers(): Array<Boolean> {
    return changeMarkerList
  }

  /**
   * Reverts every property to its dumped value; ignored entries are skipped.
   */
  protected fun hasDumpChanges(dump: Array<Any?>): Boolean {
    // revert is evaluated before hasChanges, so every entry that is not ignored is reverted even
    // after an earlier one returned true; two plain entries and one Ignored entry give two revert
    // calls.
    return properties.foldIndexed(false) { index, hasChanges, p ->
      val value = dump[index]
      if (value !is DumpMarkers.Ignored) {
        (if (value is DumpMarkers.Wrapped) p.revert(value.value) else p.revert(value)) || hasChanges
      } else {
        hasChanges
      }

    }
  }


}
