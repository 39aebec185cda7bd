/*
 * Tests BasePresenter through TestPresenter and TestView, whose own LifecycleRegistry is moved by
 * dispatch, and checks the order of the entries the presenter records in its events list. Each
 * test builds its presenter through the terminal builder, attaches the shared view and then moves
 * that view's lifecycle. What runs, and when, shows up as the sequence of entries in events.
 */
package quametix.studios.android.arkhitekton.presentation

import android.arch.lifecycle.Lifecycle.Event.ON_ANY
import android.arch.lifecycle.Lifecycle.Event.ON_CREATE
import android.arch.lifecycle.Lifecycle.Event.ON_START
import android.arch.lifecycle.Lifecycle.Event.ON_STOP
import android.arch.lifecycle.Lifecycle.State
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.ByteArrayOutputStream
import java.io.PrintStream

class BasePresenterTest {

    private val viewModel = TestViewModel()
    private val view = TestView()

    /**
     * Passing observing = true makes the builder return an ObservingPresenter, which requests the
     * lifecycle feature in its init block.
     */
    private fun presenter(observing: Boolean = false) =
        TestPresenter.Builder(viewModel).observingView(observing).build()

    @Test
    fun buildsPresenterHoldingViewModelFromTerminalBuilder() {
        val builder = TestPresenter.Builder(viewModel)
        // observingView returns the same builder, so calls chain without casts.
        assertSame(builder, builder.observingView(true))
        val presenter = builder.build()
        assertTrue(presenter is ObservingPresenter)
        assertSame(viewModel, presenter.model)
    }

    @Test
    fun attachesAndDetachesView() {
        val presenter = presenter()
        // Detaching while no view is attached adds nothing to events, and neither does detaching
        // twice.
        presenter.detachView(view)
        presenter.attachView(view)
        // A second view can't be attached while one is held, and only the attached view can be
        // detached.
        assertThrows(IllegalStateException::class.java) { presenter.attachView(TestView()) }
        assertThrows(IllegalArgumentException::class.java) { presenter.detachView(TestView()) }
        presenter.detachView(view)
        presenter.detachView(view)
        assertEquals(listOf("attached", "detached"), presenter.events)
    }

    @Test
    fun observesViewLifecycleWhileAttachedWithFeature() {
        val presenter = presenter(observing = true)
        presenter.attachView(view)
        view.dispatch(ON_CREATE, ON_START)
        presenter.detachView(view)
        // Once detached, events of the old view no longer reach the presenter.
        view.dispatch(ON_STOP, ON_START)
        assertEquals(listOf("attached", "started", "detached"), presenter.events)

        presenter.stopObservingView()
        assertFalse(presenter.observesView())
        // With the feature removed, a started view adds only "attached" and no "started".
        presenter.attachView(TestView().apply { dispatch(ON_CREATE, ON_START) })
        assertEquals(listOf("attached", "started", "detached", "attached"), presenter.events)
    }

    @Test
    fun refusesLifecycleFeatureForPresenterThatIsNoObserver() {
        val presenter = presenter()
        // TestPresenter is no LifecycleObserver, so requesting the feature throws and leaves it
        // unset.
        assertThrows(UnsupportedOperationException::class.java) { presenter.observeView() }
        assertFalse(presenter.observesView())
    }

    @Test
    fun performsActionAtOnceOrHoldsItUntilViewReachesState() {
        val presenter = presenter()
        presenter.attachView(view)
        view.dispatch(ON_CREATE)
        // The view is only CREATED, so the STARTED action is held and perform returns false, while
        // the CREATED action runs at once.
        assertFalse(presenter.perform(presenter.action("held").withStateCondition(State.STARTED)))
        assertTrue(presenter.perform(presenter.action("at once").withStateCondition(State.CREATED)))
        view.dispatch(ON_START, ON_STOP, ON_START)
        // The held action runs on the first ON_START only, not on the second.
        assertEquals(listOf("attached", "at once", "held"), presenter.events)
        assertThrows(IllegalArgumentException::class.java) { presenter.register(ON_ANY, presenter.action("any")) }
    }

    @Test
    fun cancelledActionDoesNotRun() {
        val presenter = presenter()
        presenter.register(ON_START, presenter.action("cancelled")).cancel()
        presenter.register(ON_START, presenter.action("kept"))
        // The view is already STARTED when attached, so its ON_START actions run during
        // attachment, before "attached" is recorded.
        presenter.attachView(view.apply { dispatch(ON_CREATE, ON_START) })
        assertEquals(listOf("kept", "attached"), presenter.events)
    }

    @Test
    fun runsActionsOfOneEventByPriority() {
        val presenter = presenter()
        listOf(-1 to "-1", 5 to "5", 2 to "first 2", 2 to "second 2").forEach { (priority, name) ->
            presenter.register(ON_START, presenter.action(name).withPriority(priority))
        }
        presenter.attachView(view.apply { dispatch(ON_CREATE, ON_START) })
        // Higher priority runs first, equal priorities keep registration order, and -1 runs last.
        assertEquals(listOf("5", "first 2", "second 2", "-1", "attached"), presenter.events)
    }

    @Test
    fun destroyClearsHeldActionsAndRunsOnDestroyOnce() {
        val presenter = presenter()
        presenter.attachView(view)
        presenter.perform(presenter.action("held").withStateCondition(State.STARTED))
        presenter.destroy()
        // The second destroy records nothing, and the held action, now cleared, never runs.
        presenter.destroy()
        view.dispatch(ON_CREATE, ON_START)
        assertEquals(listOf("attached", "destroyed"), presenter.events)
    }

    @Test
    fun logsRegistrationsAndLifecycleEventsTaggedWithPresenterName() {
        val out = ByteArrayOutputStream()
        val standardOut = System.out
        // The library logs to standard output, so the output is captured and restored in finally.
        System.setOut(PrintStream(out, true))
        try {
            val presenter = presenter()
            presenter.attachView(view)
            presenter.register(ON_START, presenter.action("action"))
            view.dispatch(ON_CREATE, ON_START)
        } finally {
            System.setOut(standardOut)
        }
        // Each line is tagged with the presenter's class name, and empty lines are dropped before
        // comparing.
        assertEquals(
            listOf(
                "D/TestPresenter: Registered lifecycle action for event(ON_START).",
                "D/TestPresenter: View CREATED. No registered actions to run.",
                "D/TestPresenter: View STARTED. Running registered actions in count(1)."
            ),
            out.toString().lines().filter { it.isNotEmpty() }
        )
    }
}
