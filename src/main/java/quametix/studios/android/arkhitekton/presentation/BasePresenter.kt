package quametix.studios.android.arkhitekton.presentation

import android.arch.lifecycle.Lifecycle
import android.arch.lifecycle.LifecycleObserver
import android.arch.lifecycle.OnLifecycleEvent
import android.support.annotation.NonNull
import quametix.studios.android.arkhitekton.ArkhitektonLogging
import quametix.studios.android.arkhitekton.util.Preconditions
import quametix.studios.android.arkhitekton.view.View
import quametix.studios.android.arkhitekton.view.ViewModel
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Base implementation of the [presenter][Presenter] for the `*BasePresenter` components.
 * This implementation also provides features for modification of a behavior of this.
 *
 * @param V The type of the view to which may be this presenter attached.
 * @param VM The type of the view model that holds data for the [view][V].
 *
 * @see BaseBuilder
 */
abstract class BasePresenter<V : View<VM>, VM : ViewModel> protected constructor(
    @NonNull builder: BaseBuilder<*, V, VM>
) : Presenter<V> {

    /**
     * Interface representing a subscription for a one particular registered lifecycle action.
     *
     * Use [cancel] to cancel subscription for a desired lifecycle action.
     *
     * @see LifecycleAction
     */
    interface LifecycleActionSubscription {

        /**
         * Cancels subscription for a desired registered lifecycle action.
         */
        fun cancel()
    }

    /**
     * Base implementation of the [Builder][Presenter.Builder] for the [BasePresenter].
     *
     * > Please, note that this builder implementation is not intended to be typically instantiated
     * manually, but as the base class for terminal builder implementations.
     *
     * @param V The type of the view to which may be created presenter attached.
     * @param VM The type of the view model that holds data for the view.
     * @param B The type of the builder which instances will be returned from the `set-` methods
     * to provide functional API, so method chaining is possible.
     * @property viewModel View model holding data for the view to which may be presenter created
     * from this builder attached.
     *
     * @see applyChange
     */
    abstract class BaseBuilder<B : BaseBuilder<B, V, VM>, V : View<VM>, VM : ViewModel> protected constructor(
        @NonNull internal val viewModel: VM
    ) : Presenter.Builder<Presenter<in V>> {

        /**
         * Builder instance which is returned from the `set-` methods.
         */
        protected abstract val self: B

        /**
         * Invokes the given [change] to perform the required change(s) to the builder's state.
         *
         * @param change Function to be invoked for change purposes.
         * @return This builder with the desired change(s) applied.
         */
        protected fun applyChange(@NonNull change: () -> Unit): B {
            // The change runs before self is returned, so a chained call sees the already updated
            // state.
            change()
            return self
        }
    }

    /**
     * Base class for actions which may be run as soon as the view lifecycle reaches a desired state.
     *
     * @see withStateCondition
     * @see withPriority
     */
    abstract class LifecycleAction : Runnable {

        /**
         * DEFAULT_PRIORITY is 0 and is assigned to every new LifecycleAction.
         */
        companion object {

            /**
             * Default priority for a newly registered lifecycle action.
             *
             * @see priority
             */
            @JvmStatic
            val DEFAULT_PRIORITY = 0
        }

        /**
         * Lifecycle state which must be reached by the view lifecycle in order to run this action.
         *
         * Default value is [Lifecycle.State.INITIALIZED].
         *
         * @see withStateCondition
         */
        internal var stateCondition = Lifecycle.State.INITIALIZED

        /**
         * Priority value for a newly registered lifecycle action.
         *
         * Default value is [DEFAULT_PRIORITY].
         *
         * @see withPriority
         */
        internal var priority: Int = DEFAULT_PRIORITY

        /**
         * Specifies the lifecycle state to which must be a [BasePresenter] lifecycle reached in
         * order to run this lifecycle action.
         *
         * This lifecycle action will be invoked on the thread on which returned/given lifecycle
         * state occurred.
         *
         * @param lifecycleState Lifecycle state to which to subscribe.
         *
         * @return Continue by returning this lifecycle action to be able to create them using the
         * "fluent" style.
         *
         * @see withPriority
         */
        fun withStateCondition(lifecycleState: Lifecycle.State): LifecycleAction {
            // This stores the condition and returns the same action, so withPriority can be
            // chained after it.
            this.stateCondition = lifecycleState
            return this
        }

        /**
         * Specifies the priority value for this one.
         *
         * @param priority Priority value to assign.
         *
         * @return This action to be able to create them using the "fluent" style.
         *
         * @see withStateCondition
         */
        fun withPriority(priority: Int): LifecycleAction {
            // Any Int is accepted, including negative values. The action is returned for chaining.
            this.priority = priority
            return this
        }
    }

    /**
     * Implementation of the [LifecycleActionSubscription] which cancels by taking the registered
     * [action] out of the list of [actions] in which it is held.
     *
     * @param actions The list of actions in which the [action] has been registered.
     * @param action The registered action.
     */
    private class LifecycleActionSubscriptionImpl(
        private val actions: MutableList<LifecycleAction>,
        private val action: LifecycleAction
    ) : LifecycleActionSubscription {

        override fun cancel() {
            actions.remove(action)
        }
    }

    /**
     * Implementation of the [LifecycleObserver] which is used by [BasePresenter] for receiving
     * events of the lifecycle of the view to which is presenter attached and also some sort of
     * registry holding lifecycle actions that should be executed as soon as the view lifecycle
     * reaches some of its states.
     */
    internal class LifecycleActionRegistry(internal val parent: BasePresenter<*, *>) : LifecycleObserver {

        companion object {

            /**
             * Resolves appropriate lifecycle action event to which a lifecycle action with the
             * given [state] condition attribute can be registered.
             *
             * @param state The desired state condition to resolve event for.
             */
            fun resolveEventForState(state: Lifecycle.State): Lifecycle.Event {
                return when (state) {
                    // INITIALIZED has no event that enters it, so it maps to ON_ANY, which
                    // registerActionForEvent rejects with IllegalArgumentException. Every other
                    // state maps to the event that moves the lifecycle into that state.
                    Lifecycle.State.INITIALIZED -> Lifecycle.Event.ON_ANY
                    Lifecycle.State.CREATED -> Lifecycle.Event.ON_CREATE
                    Lifecycle.State.STARTED -> Lifecycle.Event.ON_START
                    Lifecycle.State.RESUMED -> Lifecycle.Event.ON_RESUME
                    Lifecycle.State.DESTROYED -> Lifecycle.Event.ON_DESTROY
                    else -> Lifecycle.Event.ON_ANY
                }
            }
        }

        /**
         * Collection of lifecycle actions registered for [Lifecycle.Event.ON_CREATE].
         */
        private val onCreateActions by lazy { mutableListOf<LifecycleAction>() }

        /**
         * Collection of lifecycle actions registered for [Lifecycle.Event.ON_START].
         */
        private val onStartActions by lazy { mutableListOf<LifecycleAction>() }

        /**
         * Collection of lifecycle actions registered for [Lifecycle.Event.ON_RESUME].
         */
        private val onResumeActions by lazy { mutableListOf<LifecycleAction>() }

        /**
         * Collection of lifecycle actions registered for [Lifecycle.Event.ON_PAUSE].
         */
        private val onPauseActions by lazy { mutableListOf<LifecycleAction>() }

        /**
         * Collection of lifecycle actions registered for [Lifecycle.Event.ON_STOP].
         */
        private val onStopActions by lazy { mutableListOf<LifecycleAction>() }

        /**
         * Collection of lifecycle actions registered for [Lifecycle.Event.ON_DESTROY].
         */
        private val onDestroyActions by lazy { mutableListOf<LifecycleAction>() }

        /**
         * Registers the given [lifecycleAction] to be executed as soon as view lifecycle reaches
         * the given [lifecycleEvent].
         *
         * @param lifecycleEvent The lifecycle event for which to register the action.
         * @param lifecycleAction The action to be registered.
         *
         * @return Subscription for the registered lifecycle action.
         */
        fun registerActionForEvent(lifecycleEvent: Lifecycle.Event, lifecycleAction: LifecycleAction): LifecycleActionSubscription {
            val actions = when (lifecycleEvent) {
                Lifecycle.Event.ON_CREATE -> onCreateActions
                Lifecycle.Event.ON_START -> onStartActions
                Lifecycle.Event.ON_RESUME -> onResumeActions
                Lifecycle.Event.ON_PAUSE -> onPauseActions
                Lifecycle.Event.ON_STOP -> onStopActions
                Lifecycle.Event.ON_DESTROY -> onDestroyActions
                // ON_ANY has no list of its own and no callback that would run it, so it is
                // refused rather than silently ignored.
                Lifecycle.Event.ON_ANY -> throw IllegalArgumentException("Cannot register lifecycle action for event($lifecycleEvent)!")
            }
            actions.add(lifecycleAction)
            // The log tag is the presenter name, which is its simple class name unless toString is
            // overridden.
            ArkhitektonLogging.d(parent.name, "Registered lifecycle action for event($lifecycleEvent).")
            return LifecycleActionSubscriptionImpl(actions, lifecycleAction)
        }

        /**
         * The annotated callbacks below each run only the list that belongs to their own event.
         */
        @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
        fun onViewCreated() {
            runActionsForViewState("CREATED", onCreateActions)
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_START)
        fun onViewStarted() {
            runActionsForViewState("STARTED", onStartActions)
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
        fun onViewResumed() {
            runActionsForViewState("RESUMED", onResumeActions)
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        fun onViewPaused() {
            runActionsForViewState("PAUSED", onPauseActions)
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
        fun onViewStop() {
            // Actions here run on the thread that dispatches ON_STOP.
            runActionsForViewState("STOPPED", onStopActions)
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        fun onViewDestroyed() {
            // After ON_DESTROY runs its actions, the other lists keep whatever was registered for
            // events that did not occur.
            runActionsForViewState("DESTROYED", onDestroyActions)
        }

        private fun runActionsForViewState(viewState: String, actions: MutableList<LifecycleAction>) {
            // The message is logged before the empty check, so an event with no actions is also
            // logged.
            ArkhitektonLogging.d(parent.name, createLogMessageForLifecycleActions(viewState, actions.size))
            /**
             * Run all actions registered for the received lifecycle event (state) and clear this
             * collection.
             */
            if (actions.isNotEmpty()) {
                // Each list is run and then emptied, so a registered action runs at most once even
                // for events that repeat, such as ON_RESUME. To run it again, register it again.
                // The highest priority runs first; the sort is stable, so actions of equal
                // priority run in the order in which they were registered.
                actions.sortedByDescending { it.priority }.forEach { action -> action.run() }
                actions.clear()
            }
        }

        private fun createLogMessageForLifecycleActions(viewState: String, actionsCount: Int): String {
            // For example, STARTED with 2 actions gives "View STARTED. Running registered actions
            // in count(2)." and with 0 actions "View STARTED. No registered actions to run."
            var message = "View $viewState."
            message += if (actionsCount == 0) {
                " No registered actions to run."
            } else {
                " Running registered actions in count($actionsCount)."
            }
            return message
        }

        /**
         * Reading each lazy list here creates it even if nothing was ever registered for it.
         */
        fun clearAllActions() {
            onCreateActions.clear()
            onStartActions.clear()
            onResumeActions.clear()
            onPauseActions.clear()
            onStopActions.clear()
            onDestroyActions.clear()
        }
    }

    /**
     * FEATURE_OBSERVE_VIEW_LIFECYCLE is the single bit 1. Features are combined as bits with
     * requestFeature and removeFeature.
     */
    companion object {

        /**
         * Tag used for logging purposes.
         */
        const val TAG = "BasePresenter"

        /**
         * Feature flag which indicates whether this presenter should observe changes of the view
         * lifecycle.
         *
         * When set, this presenter must be a [LifecycleObserver] to be able to receive lifecycle
         * events from the view to which is presenter attached.
         *
         * By default **not set**.
         */
        const val FEATURE_OBSERVE_VIEW_LIFECYCLE = 1

        /**
         * Annotation that marks values which represent BasePresenter features available for
         * modifying a behavior of a presenter.
         */
        @MustBeDocumented
        @Retention(AnnotationRetention.SOURCE)
        @Target(AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.FUNCTION)
        annotation class Features
    }

    /**
     * View to which is this presenter currently attached.
     */
    private var view: V? = null // set/cleared on attach/detach calls


    /**
     * Instance of the view model holding data for the view to which may be this presenter attached.
     */
    protected val viewModel: VM = Preconditions.checkNotNull(builder.viewModel, Preconditions.Messages.nullArgument("viewModel"))


    /**
     * Flag that indicates whether this presenter has been already destroyed or not.
     */
    private val destroyed = AtomicBoolean(false)


    /**
     * Instance of the registry which manages lifecycle actions registered to be executed during
     * particular configured lifecycle states.
     */
    private val viewLifecycleActionRegistry = LifecycleActionRegistry(this)

    /**
     * Integer containing representation of all enabled features for this presenter.
     */
    private var features: Int = 0

    /**
     * Sets features specified by the given [feature] for this presenter. Also the already
     * requested features won't be unset because of this operation.
     *
     * @param feature A bitmap composed from the desired presenter [Features].
     *
     * @return The updated features of this presenter.
     *
     * @throws UnsupportedOperationException If [FEATURE_OBSERVE_VIEW_LIFECYCLE] is requested
     * and this presenter does not implement [LifecycleObserver] interface.
     */
    protected fun requestFeature(@Features feature: Int): Int {
        // The observer check applies only when the requested mask contains the lifecycle bit.
        // Other bits are stored without any check.
        if ((feature and FEATURE_OBSERVE_VIEW_LIFECYCLE) != 0) {
            if (this !is LifecycleObserver) {
                throw UnsupportedOperationException("${javaClass.name} cannot observe view's lifecycle because it " +
                        "does not implement LifecycleObserver interface!")
            }
        }
        // OR keeps the bits already requested. With features 0, requesting 1 gives 1, and
        // requesting 1 again still gives 1.
        this.features = this.features or feature
        return this.features
    }

    /**
     * Removes features specified by the given [feature] for this presenter. Also the all other
     * already requested features won't be affected by this operation.
     *
     * @param feature A bitmap composed from the desired presenter [Features].
     *
     * @return The updated features of this presenter.
     */
    protected fun removeFeature(@Features feature: Int): Int {
        // AND with the inverted mask clears only the given bits. With features 1, removing 1 gives
        // 0, while removing a bit that is not set leaves the value unchanged.
        this.features = this.features and feature.inv()
        return this.features
    }

    /**
     * Checks if the feature specified by the given [feature] is (or features) is set for this
     * presenter.
     *
     * @param feature Feature/s to check.
     *
     * @return `True` if the desired feature/s is set, `false` otherwise.
     */
    protected fun hasFeature(@Features feature: Int): Boolean {
        // In Kotlin, the infix 'and' binds tighter than '==', so this reads (features and feature)
        // == feature. Every bit asked for must be set. With features 1, hasFeature(1) is true, and
        // hasFeature(0) is always true.
        return this.features and feature == feature
    }

    /**
     * Name of this presenter, the same as [toString].
     */
    val name: String
        get() = toString()

    /**
     * name returns this value, so overriding toString changes every log tag used by the registry.
     */
    override fun toString(): String {
        return this.javaClass.simpleName
    }

    // CONTRACT PRESENTER ====================================================>>>

    override fun attachView(view: V) {
        // Attaching a second view without detaching the first throws IllegalStateException. The
        // first view stays attached.
        check(!isViewAttached()) { "Already has view attached!" }
        // The view is stored before any observer is added. A lifecycle such as LifecycleRegistry
        // replays past events to a newly added observer at once, so delayed actions may run inside
        // this call and can already reach getView().
        this.view = view
        // The registry always observes the view lifecycle, whether or not this presenter itself
        // implements LifecycleObserver, so that actions delayed through performViewLifecycleAction
        // or registerViewLifecycleAction run.
        view.lifecycle.addObserver(viewLifecycleActionRegistry)
        onViewAttached(view)
    }

    /**
     * Invoked from [attachView] to notify this presenter that the given [view] has been attached.
     * @see attachView
     */
    protected open fun onViewAttached(view: V) {
        // The cast cannot fail, because requestFeature refuses FEATURE_OBSERVE_VIEW_LIFECYCLE for
        // a presenter that is not a LifecycleObserver. This observer is added after the registry.
        if (hasFeature(FEATURE_OBSERVE_VIEW_LIFECYCLE)) {
            /* Checked in requestFeature() method. */
            view.lifecycle.addObserver(this as LifecycleObserver)
        }
    }

    /**
     * Returns `true` if this presenter has view attached.
     */
    protected fun isViewAttached() = view != null

    /**
     * Checks whether this presenter has view attached or not.
     */
    private fun assertViewAttached() {
        if (view == null) throw IllegalStateException("No view attached!")
    }

    /**
     * Current lifecycle state of the view to which is this presenter attached.
     */
    protected val viewLifecycleCurrentState: Lifecycle.State
        get() = getView().lifecycle.currentState

    /**
     * Runs the given [lifecycleAction] immediately (if possible) or delays it as soon as the view
     * to which is this presenter attached reaches the desired lifecycle state.
     *
     * If the action has been delayed, the given [lifecycleAction] will be executed on the thread
     * on which will occur lifecycle state given as the state condition of the given action.
     *
     * @param lifecycleAction The desired action to be run.
     *
     * @return `True` if the given [lifecycleAction] has been run immediately, `false` otherwise.
     *
     * @see registerViewLifecycleAction
     * @see LifecycleAction.withStateCondition
     */
    protected fun performViewLifecycleAction(lifecycleAction: LifecycleAction): Boolean {
        // The action is delayed when no view is attached or the view has not reached the action's
        // state condition. For example, an action with STARTED is delayed while the view is
        // CREATED and runs immediately once it is RESUMED.
        if (!isViewAttached() || !viewLifecycleCurrentState.isAtLeast(lifecycleAction.stateCondition)) {
            /**
             *  If the view is not yet attached or the required lifecycle state has not been yet reached,
             *  register this action to be executed later when the required lifecycle state will be reached.
             */
            registerViewLifecycleAction(LifecycleActionRegistry.resolveEventForState(lifecycleAction.stateCondition), lifecycleAction)
        } else {
            /**
             * Action can be executed immediately.
             */
            lifecycleAction.run()
            return true
        }
        return false
    }

    /**
     * Registers the given [lifecycleAction] to be executed during the specified [lifecycleEvent]
     * of the view lifecycle. The [lifecycleAction] can be also registered in situations where the
     * given [lifecycleEvent] has been already executed and observed by this presenter.
     *
     * If the action has been delayed, the given [lifecycleAction] will be executed on the thread
     * on which the given [lifecycleEvent] will occur.
     *
     * > Please, keep in mind that callbacks for some lifecycle events may occur multiple times.
     * This is for example a case of **[ON_RESUME][Lifecycle.Event.ON_RESUME]** event which occurs
     * each time the activity to which the view is attached comes to the foreground. In such cases
     * the registered [lifecycleAction] will be executed as soon as possible but only once. If you
     * want really to execute such action multiple times, you will need to re-register it after it
     * is executed.
     *
     * @param lifecycleEvent The lifecycle event for which to register the desired action.
     * @param lifecycleAction The desired action to be registered for the [lifecycleEvent].
     *
     * @return Subscription for the registered lifecycle action.
     *
     * @throws IllegalArgumentException If the given [lifecycleEvent] is [Lifecycle.Event.ON_ANY].
     *
     * @see performViewLifecycleAction
     */
    protected fun registerViewLifecycleAction(lifecycleEvent: Lifecycle.Event, lifecycleAction: LifecycleAction): LifecycleActionSubscription {
        // This throws IllegalArgumentException for ON_ANY. An event that already happened is not
        // replayed here by itself; it fires on the next occurrence of the event or when the
        // registry is added to a lifecycle again.
        return viewLifecycleActionRegistry.registerActionForEvent(lifecycleEvent, lifecycleAction)
    }

    /**
     * Returns the view to which is this presenter attached.
     *
     * @return The desired view.
     *
     * @throws IllegalStateException In case there is no view attached.
     */
    protected fun getView(): V {
        // This throws IllegalStateException when no view is attached, so the non-null assertion
        // below cannot fail.
        assertViewAttached()
        return view!!
    }

    override fun detachView(view: V) {
        // Detaching while no view is attached is a no-op, whatever view is passed in.
        if (!isViewAttached()) return
        // The comparison is by reference, so an equal but different view instance is rejected with
        // IllegalArgumentException.
        if (this.view !== view) {
            throw IllegalArgumentException("Cannot detach current view. The view passed to " +
                    "detachView(...) is of different reference.")
        }
        // The view is cleared before onViewDetached runs, so inside that callback isViewAttached()
        // is false and getView() throws.
        this.view = null
        // This mirrors attachView. The registry stops observing this view, but its pending
        // actions stay in the lists until they run or destroy clears them.
        view.lifecycle.removeObserver(viewLifecycleActionRegistry)
        onViewDetached(view)
    }

    /**
     * Invoked from [detachView] to notify this presenter that the given [view] has been detached.
     */
    protected open fun onViewDetached(view: V) {
        if (hasFeature(FEATURE_OBSERVE_VIEW_LIFECYCLE)) {
            /* Checked in requestFeature() method. */
            view.lifecycle.removeObserver(this as LifecycleObserver)
        }
    }

    /**
     * Calling destroy after it has completed leaves the cleared lists and features as they are.
     */
    override fun destroy() {
        // A repeated destroy call returns here and does nothing more. The flag is set only after
        // onDestroy has returned.
        if (destroyed.get()) return
        // Pending actions are cleared before onDestroy, so no delayed action can run after
        // destruction has started. The view is not detached here.
        viewLifecycleActionRegistry.clearAllActions()
        onDestroy()
        destroyed.set(true)
    }

    /**
     * Invoked from [destroy] after all registered lifecycle actions have been cleared.
     */
    protected open fun onDestroy() {}
}
