package unnamed

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.launch

typealias ScopeHandle = CoroutineScope
typealias LaunchedJob = Job
typealias OverflowPolicy = BufferOverflow

object Scopes {
    fun create(context: CoroutineContext): CoroutineScope = CoroutineScope(context)

    fun cancel(scope: CoroutineScope, cause: CancellationException?) = scope.cancel(cause)
}

object Contexts {
    fun combine(first: CoroutineContext, second: CoroutineContext): CoroutineContext = first + second
}

object Dispatching {
    val background: CoroutineContext get() = Dispatchers.IO
}

object Jobs {
    fun supervisor(): Job = SupervisorJob()
}

class EmptyContext {
    companion object {
        val INSTANCE: CoroutineContext = EmptyCoroutineContext
    }
}

object Launcher {
    /** A null context and the trailing mask stand for launch's defaults. */
    fun launch(scope: CoroutineScope, context: CoroutineContext?, block: suspend CoroutineScope.() -> Unit, defaults: Int): Job =
        scope.launch(context ?: EmptyCoroutineContext, block = block)
}

/** A cold flow run by a producer block that ends in awaitClose. */
class ProducerFlow<T>(
    block: suspend ProducerScope<T>.() -> Unit,
    context: CoroutineContext,
    capacity: Int,
    overflow: BufferOverflow,
) : Flow<T> by callbackFlow(block).buffer(capacity, overflow).flowOn(context)

object FlowTerminals {
    suspend fun <T> firstOrNull(flow: Flow<T>): T? = flow.firstOrNull()
}
