package app.common.core.utils.rx

import io.reactivex.Scheduler
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/** The Rx schedulers the screens subscribe and observe on. */
class SchedulerProvider {
    fun ioScheduler(): Scheduler = Schedulers.io()
    fun mainScheduler(): Scheduler = AndroidSchedulers.mainThread()
}
