/*
 * Gives subclasses property delegates backed by a SharedPreferences file of their own, with one
 * key per delegated property. Each factory returns a PrefDelegate or a NullablePrefDelegate. On a
 * read, getValue goes through readValue; on a write, setValue goes through writeValue and then
 * notifies every registered PrefsListener. pref stores objects as JSON through the shared Gson
 * instance.
 */
package ir.co.quaberex.dastine.util

import android.os.Looper
import android.content.Context
import android.content.SharedPreferences
import androidx.lifecycle.MutableLiveData
import com.google.gson.Gson
import ir.co.quaberex.dastinemodule.App
import java.lang.reflect.Type
import kotlin.reflect.KProperty

abstract class PrefsBase {
    private val listeners = ArrayList<PrefsListener>()
    val prefs: SharedPreferences by lazy {
        with(App.context) {
            // Each subclass gets its own preferences file, named from the package and the
            // subclass's simple name; for example, a subclass UserPrefs uses
            // "<packageName>.UserPrefs". Renaming the subclass points it at a new, empty file.
            // Because this is lazy, App.context must be set before the first read or write.
            getSharedPreferences(packageName + "." + this@PrefsBase.javaClass.simpleName,
                Context.MODE_PRIVATE)
        }
    }
    val gson: Gson = Gson()

    /**
     * The property argument is ignored, so every listener's onChange runs on each delegated write,
     * whichever property changed. Edits made directly through prefs.edit() notify no one.
     */
    private fun notifyListeners(property: KProperty<*>) {
        for (listener in listeners) listener.onChange()

    }

    /**
     * ArrayList keeps duplicates: a listener added twice runs twice per write, and removeListener
     * drops only one occurrence.
     */
    fun addListener(sharedPrefsListener: PrefsListener) = listeners.add(sharedPrefsListener)
    fun removeListener(sharedPrefsListener: PrefsListener) = listeners.remove(sharedPrefsListener)
    fun clearListeners() = listeners.clear()

    interface PrefsListener { fun onChange() }
    private fun <T : Any> MutableLiveData<T>.setOrPostValue(value: T) {
        // LiveData.setValue may be called only on the main thread, so from any other thread the
        // value is posted and applied later on the main thread.
        if (Looper.getMainLooper() == Looper.myLooper()) setValue(value) else postValue(value)
    }

    //region PrefHelpers
    inner class NonNullPrefLiveData<T : Any>(var innerValue: PrefDelegate) {
        private var isObserving = false
        private val observer: MutableLiveData<T> = object : MutableLiveData<T>() {
            override fun setValue(value: T) {
                // name stays null until the delegate has been read or written as a property. Until
                // then the write-back is skipped, but the LiveData value still changes.
                if (isObserving) innerValue.name?.let { innerValue.writeValue(it, value) }
                super.setValue(value)
            }
        }
    }

    inner class NullablePrefLiveData(var innerValue: NullablePrefDelegate) {

        private var isObserving = false
        private val observer: MutableLiveData<Any?> = object : MutableLiveData<Any?>() {
            override fun setValue(value: Any?) {
                if (isObserving) innerValue.name?.let { innerValue.writeValue(it,
                    value) }

                super.setValue(value)
            }
        }

    }

    fun <T : Any> liveData(nonNullInnerPrefs: PrefDelegate): NonNullPrefLiveData<T> =
        NonNullPrefLiveData(nonNullInnerPrefs)

    fun <T> liveData(nullablePrefs: NullablePrefDelegate): NullablePrefLiveData =
        NullablePrefLiveData(nullablePrefs)

    // Values are kept as JSON of the reified type.
    inline fun <reified T : Any> pref(value: T? = null, name: String? = null): NullablePrefDelegate =
        object : NullablePrefDelegate(name) {
            // A missing key, or JSON that Gson cannot turn into T, yields the default. Example:
            // stored "abc" with T = Int fails to parse, fromJson returns null, and the read gives
            // value.
            override fun readValue(name: String): Any? =
                prefs.getString(name, null)?.fromJson<T>() ?: value

            // A null value is written as null through putString, which SharedPreferences treats as
            // removing the key, so the next read returns the default.
            override fun writeValue(name: String, value: Any?) =
                prefs.edit().putString(name, value?.getJson()).apply()
        }


    fun booleanPref(value: Boolean = false, name: String? = null): PrefDelegate =
        object : PrefDelegate(name) {
            override fun readValue(name: String): Any = prefs.getBoolean(name, value)
            // The setter accepts Any, so assigning a non-Boolean compiles but fails this cast with
            // a ClassCastException. The Int, Float and Long delegates below follow the same rule.
            override fun writeValue(name: String, value: Any) =
                prefs.edit().putBoolean(name, value as Boolean).apply()
        }

    fun intPref(value: Int = 0, name: String? = null): PrefDelegate =
        object : PrefDelegate(name) {
            override fun readValue(name: String): Any = prefs.getInt(name, value)
            override fun writeValue(name: String, value: Any) =
                prefs.edit().putInt(name, value as Int).apply()
        }

    fun stringPref(value: String? = null, name: String? = null): NullablePrefDelegate =
        object : NullablePrefDelegate(name) {
            override fun readValue(name: String): Any? = prefs.getString(name, value)
            override fun writeValue(name: String, value: Any?) =
                prefs.edit().putString(name, value as String?).apply()
        }


    fun floatPref(value: Float = 0f, name: String? = null): PrefDelegate =
        object : PrefDelegate(name) {
            override fun readValue(name: String): Any = prefs.getFloat(name, value)
            override fun writeValue(name: String, value: Any) =
                prefs.edit().putFloat(name, value as Float).apply()
        }

    fun longPref(value: Long = 0, name: String? = null): PrefDelegate =
        object : PrefDelegate(name) {
            override fun readValue(name: String): Any = prefs.getLong(name, value)
            override fun writeValue(name: String, value: Any) =
                prefs.edit().putLong(name, value as Long).apply()
        }
    fun stringSetPref(value: Set<String> = HashSet(), name: String? = null): NullablePrefDelegate {
        return object : NullablePrefDelegate(name) {
            /**
             * SharedPreferences forbids modifying the set it returns, so copy it, change the copy
             * and assign the copy back.
             */
            override fun readValue(name: String): Any? = prefs.getStringSet(name, value)

            @Suppress("UNCHECKED_CAST")
            override fun writeValue(name: String, value: Any?) =
                prefs.edit().putStringSet(name, value as Set<String>?).apply()
        }
    }

    /**
     * T::class.java drops type arguments, so for T = List<Foo> Gson builds maps instead of Foo
     * objects; pass a full generic Type to the other overload for such cases.
     */
    inline fun <reified T : Any> String.fromJson(): T? = fromJson<T>(T::class.java)
    fun <T> String.fromJson(cls: Type): T? {
        return try {
            gson.fromJson<T>(this, cls)
        } catch (e: Exception) {
            null
        }
    }

    fun Any.getJson(): String = gson.toJson(this)

    /**
     * On the first getValue or setValue, a null name is replaced by the property's name and stays
     * fixed after that. For example, var token by stringPref() stores under the key "token". One
     * delegate instance shared by two properties makes both use the first property's key.
     */
    abstract inner class PrefDelegate(var name: String?) {
        @Suppress("UNCHECKED_CAST")
        operator fun <T> getValue(thisRef: Any?, property: KProperty<*>): T {
            if (name == null) name = property.name
            return readValue(name ?: property.name) as T
        }

        operator fun setValue(thisRef: Any?, property: KProperty<*>, value: Any) {
            if (name == null) name = property.name
            writeValue(name ?: property.name, value)
            // apply() updates the in-memory values before it returns, so listeners that read the
            // property see the new value even while the disk write is still pending.
            notifyListeners(property)
        }
        abstract fun readValue(name: String): Any
        abstract fun writeValue(name: String, value: Any)
    }


    abstract inner class NullablePrefDelegate(var name: String?) {
        @Suppress("UNCHECKED_CAST")
        operator fun <T> getValue(thisRef: Any?, property: KProperty<*>): T {
            if (name == null) name = property.name
            return readValue(name ?: property.name) as T
        }

        operator fun setValue(thisRef: Any?, property: KProperty<*>, value: Any?) {
            if (name == null) name = property.name
            writeValue(name ?: property.name, value)
            notifyListeners(property)
        }

        abstract fun readValue(name: String): Any?
        abstract fun writeValue(name: String, value: Any?)
    }
}
