package co.valmera.app.di

import android.app.Application
import androidx.lifecycle.ViewModelProvider
import co.valmera.app.data.UserPrefs
import javax.inject.Inject

/**
 * The screens' injector: fills each @Inject field of the screen it is given with the data manager,
 * the view-model factory, or a new instance of the field's class (a presenter) made the same way.
 */
class ActivityComponent(private val application: Application) {

    fun inject(target: Any) {
        var type: Class<*>? = target.javaClass
        while (type != null && type != Any::class.java) {
            type.declaredFields.filter { it.isAnnotationPresent(Inject::class.java) }.forEach {
                it.isAccessible = true
                it.set(target, provide(it.type))
            }
            type = type.superclass
        }
    }

    private fun provide(type: Class<*>): Any = when {
        type == UserPrefs::class.java -> UserPrefs(application)
        ViewModelProvider.Factory::class.java.isAssignableFrom(type) -> ViewModelFactory(application)
        type == Application::class.java -> application
        else -> type.constructors.minByOrNull { it.parameterCount }!!.let { c ->
            c.newInstance(*c.parameterTypes.map { provide(it) }.toTypedArray())
        }
    }
}
