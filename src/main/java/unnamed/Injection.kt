package unnamed

import android.app.Service
import android.content.Context
import javax.inject.Provider

interface ComponentManager {
    fun generatedComponent(): Any
}

interface NetworkMonitorServiceInjector

class ServiceDependency

class ContextHolder(val context: Context)

class SingletonComponent(val contextHolder: ContextHolder, val dependencyProvider: Provider<ServiceDependency>)

class ServiceComponentImpl(val singletonComponent: SingletonComponent) : NetworkMonitorServiceInjector

class ServiceComponentHolder(service: Service) : ComponentManager {
    private val component =
        ServiceComponentImpl(SingletonComponent(ContextHolder(service.applicationContext), Provider { ServiceDependency() }))

    override fun generatedComponent(): Any = component
}
