/*
 * Builds a fixed chain of holders around the service's application context once, at construction,
 * and returns that same innermost component on every generatedComponent call.
 */
package unnamed

import android.app.Service
import android.content.Context
import dagger.hilt.internal.GeneratedComponentManager

class ContextHolder(val context: Context)

class SingletonComponent(val contextHolder: ContextHolder)

class ServiceComponentImpl(val singletonComponent: SingletonComponent)

class ServiceComponentHolder(service: Service) : GeneratedComponentManager<Any> {
    private val component =
        ServiceComponentImpl(SingletonComponent(ContextHolder(service.applicationContext)))

    override fun generatedComponent(): Any = component
}
