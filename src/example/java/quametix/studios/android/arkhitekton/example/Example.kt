package quametix.studios.android.arkhitekton.example

import android.arch.lifecycle.Lifecycle
import android.arch.lifecycle.LifecycleObserver
import android.arch.lifecycle.LifecycleRegistry
import android.arch.lifecycle.OnLifecycleEvent
import quametix.studios.android.arkhitekton.presentation.BasePresenter
import quametix.studios.android.arkhitekton.view.View
import quametix.studios.android.arkhitekton.view.ViewModel

/**
 * View model holding the [greeting] shown by the [GreetingView].
 *
 * @property greeting Text of the greeting.
 */
class GreetingViewModel(val greeting: String) : ViewModel

/**
 * View playing the part of an Activity: it owns a [LifecycleRegistry] and moves it through its
 * events, as the Android host would.
 */
class GreetingView : View<GreetingViewModel> {

    /**
     * Lifecycle of this view.
     */
    private val registry = LifecycleRegistry(this)

    /**
     * Returns the lifecycle of this view.
     */
    override fun getLifecycle(): Lifecycle = registry

    /**
     * Moves the lifecycle of this view by the given [event].
     *
     * @param event The lifecycle event to be dispatched.
     */
    fun dispatch(event: Lifecycle.Event) {
        println("Host: $event")
        registry.handleLifecycleEvent(event)
    }
}

/**
 * Presenter which greets once its view has started, and observes the view's lifecycle itself.
 *
 * @param builder Builder holding the view model.
 */
class GreetingPresenter(builder: Builder) : BasePresenter<GreetingView, GreetingViewModel>(builder),
    LifecycleObserver {

    /**
     * Terminal builder of the [GreetingPresenter].
     *
     * @param viewModel View model holding the greeting.
     */
    class Builder(viewModel: GreetingViewModel) : BaseBuilder<Builder, GreetingView, GreetingViewModel>(viewModel) {

        /**
         * This builder.
         */
        override val self: Builder
            get() = this

        /**
         * Creates the [GreetingPresenter].
         */
        override fun build() = GreetingPresenter(this)
    }

    init {
        requestFeature(FEATURE_OBSERVE_VIEW_LIFECYCLE)
    }

    /**
     * Greets as soon as the view has started.
     */
    fun greetWhenStarted() {
        val ranAtOnce = performViewLifecycleAction(object : LifecycleAction() {
            override fun run() {
                println("Action: ${viewModel.greeting}")
            }
        }.withStateCondition(Lifecycle.State.STARTED))
        println("Action run at once: $ranAtOnce")
    }

    /**
     * Invoked when the view observed by this presenter resumes.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun onViewResumed() {
        println("Presenter: view resumed")
    }
}

/**
 * Builds a presenter, attaches a view to it and drives the view from its creation to its
 * destruction.
 */
fun main() {
    val view = GreetingView()
    val presenter = GreetingPresenter.Builder(GreetingViewModel("Hello from the presenter!")).build()
    presenter.attachView(view)
    presenter.greetWhenStarted()
    listOf(
        Lifecycle.Event.ON_CREATE, Lifecycle.Event.ON_START, Lifecycle.Event.ON_RESUME,
        Lifecycle.Event.ON_PAUSE, Lifecycle.Event.ON_STOP, Lifecycle.Event.ON_DESTROY
    ).forEach(view::dispatch)
    presenter.detachView(view)
    presenter.destroy()
}
