/*
 * Wraps the app's default SharedPreferences in one shared object so callers read and write ints,
 * strings and booleans by key, passing a default for missing keys. init must run first, since only
 * it sets both lateinit fields; any getter or setter called before it throws
 * UninitializedPropertyAccessException.
 */
package app.utility

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager

object PreferenceUtils {
    private lateinit var mPreferences: SharedPreferences
    private lateinit var mEditor: SharedPreferences.Editor
    private var cachedInstance: PreferenceUtils? = null

    /**
     * Opens the app's default SharedPreferences and its editor. HomeActivity calls it at start.
     */
    fun init(context: Context) {
        mPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        mEditor = mPreferences.edit()
    }


    /**
     * Commits synchronously on the one shared editor, so the value is stored before this returns.
     */
    fun setInt(key:String, value:Int){
        mEditor.putInt(key,value)
        mEditor.commit()
    }
    fun setString(key: String, value: String){
        mEditor.putString(key,value)
        mEditor.commit()
    }
    fun getBoolean(key: String, value: Boolean):Boolean{
        return mPreferences.getBoolean(key,value)
    }
    /**
     * Always hands back this same object; cachedInstance only ever holds it.
     */
    fun getInstance():PreferenceUtils{
        if (this.cachedInstance==null){
            this.cachedInstance=this

        }
        return this.cachedInstance as PreferenceUtils
    }
    fun getInt(key: String, value: Int):Int{
        return mPreferences.getInt(key,value)
    }
    fun getString(key: String, defaultValue: String):String?{
        return mPreferences.getString(key,defaultValue)
    }
}
