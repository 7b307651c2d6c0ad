package co.valmera.app.utils

import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

/** The app's event bus: what is sent reaches every observer subscribed at that time. */
class RxBus {
    private val bus = PublishSubject.create<Any>()

    fun send(event: Any) = bus.onNext(event)

    fun toObservable(): Observable<Any> = bus
}
