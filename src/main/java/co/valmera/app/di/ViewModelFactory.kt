/*
 * Builds view models by reflection: it picks the constructor with the fewest parameters and fills
 * each parameter by its declared type, throwing IllegalArgumentException for any other type.
 */
package co.valmera.app.di

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import co.valmera.app.data.UserPrefs

/** Makes any of the app's view models, handing its constructor the application or the data manager. */
class ViewModelFactory(private val application: Application) : ViewModelProvider.Factory {

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // A class with no public constructor makes the !! throw.
        val constructor = modelClass.constructors.minByOrNull { it.parameterCount }!!
        val args = constructor.parameterTypes.map { type ->
            when {
                // Matches a parameter declared as Application or a subclass of it.
                Application::class.java.isAssignableFrom(type) -> application
                // Each UserPrefs parameter gets a new instance.
                type == UserPrefs::class.java -> UserPrefs(application)
                else -> throw IllegalArgumentException("${modelClass.name} needs a $type")
            }
        }
        return constructor.newInstance(*args.toTypedArray()) as T
    }
}
