package quametix.studios.android.arkhitekton.presentation

import android.arch.lifecycle.Lifecycle
import android.arch.lifecycle.LifecycleObserver
import android.arch.lifecycle.LifecycleRegistry
import android.arch.lifecycle.OnLifecycleEvent
import quametix.studios.android.arkhitekton.view.View
import quametix.studios.android.arkhitekton.view.ViewModel

/**
 * View model of the tests' views.
 */
class TestViewModel : ViewModel

/**
 * View playing the Android host's part: it owns the real [LifecycleRegistry].
 */
class TestView : View<TestViewModel> {

    /**
     * Lifecycle of this view.
     */
    private val registry = LifecycleRegistry(this)

    /**
     * Returns the lifecycle of this view.
     */
    override fun getLifecycle(): Lifecycle = registry

    /**
     * Moves the lifecycle of this view by the given [events], one after another.
     */
    fun dispatch(vararg events: Lifecycle.Event) = events.forEach { registry.handleLifecycleEvent(it) }
}

/**
 * Presenter as an app writes one, recording in [events] what happens to it.
 */
open class TestPresenter(builder: Builder) : BasePresenter<TestView, TestViewModel>(builder) {

    /**
     * Terminal builder, which builds an [ObservingPresenter] once [observingView] is set.
     */
    class Builder(viewModel: TestViewModel) : BaseBuilder<Builder, TestView, TestViewModel>(viewModel) {

        /**
         * Whether the presenter built observes its view's lifecycle.
         */
        private var observing = false

        /**
         * This builder.
         */
        override val self: Builder
            get() = this

        /**
         * Sets whether the presenter built observes its view's lifecycle.
         */
        fun observingView(observing: Boolean) = applyChange { this.observing = observing }

        /**
         * Creates the presenter.
         */
        override fun build() = if (observing) ObservingPresenter(this) else TestPresenter(this)
    }

    /**
     * What happened to this presenter, in order.
     */
    val events = mutableListOf<String>()

    /**
     * View model of this presenter.
     */
    val model: TestViewModel
        get() = viewModel

    /**
     * Creates an action that records the given [name] in [events].
     */
    fun action(name: String) = object : LifecycleAction() {
        override fun run() {
            events += name
        }
    }

    /**
     * Performs the given [action] through [performViewLifecycleAction].
     */
    fun perform(action: LifecycleAction) = performViewLifecycleAction(action)

    /**
     * Registers the given [action] through [registerViewLifecycleAction].
     */
    fun register(event: Lifecycle.Event, action: LifecycleAction) = registerViewLifecycleAction(event, action)

    /**
     * Requests [FEATURE_OBSERVE_VIEW_LIFECYCLE].
     */
    fun observeView() = requestFeature(FEATURE_OBSERVE_VIEW_LIFECYCLE)

    /**
     * Removes [FEATURE_OBSERVE_VIEW_LIFECYCLE].
     */
    fun stopObservingView() = removeFeature(FEATURE_OBSERVE_VIEW_LIFECYCLE)

    /**
     * Returns whether [FEATURE_OBSERVE_VIEW_LIFECYCLE] is set.
     */
    fun observesView() = hasFeature(FEATURE_OBSERVE_VIEW_LIFECYCLE)

    override fun onViewAttached(view: TestView) {
        super.onViewAttached(view)
        events += "attached"
    }

    override fun onViewDetached(view: TestView) {
        super.onViewDetached(view)
        events += "detached"
    }

    override fun onDestroy() {
        events += "destroyed"
    }
}

/**
 * Presenter that observes its view's lifecycle itself.
 */
class ObservingPresenter(builder: Builder) : TestPresenter(builder), LifecycleObserver {

    init {
        observeView()
    }

    /**
     * Records that the view has started.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    fun onViewStarted() {
        events += "started"
    }
}
