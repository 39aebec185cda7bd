package quametix.studios.android.arkhitekton.presentation

import quametix.studios.android.arkhitekton.view.View

/**
 * Presenter of the MVP architecture, which presents data to the [view][V] attached to it.
 *
 * @param V The type of the view to which may be this presenter attached.
 *
 * @see BasePresenter
 */
interface Presenter<V : View<*>> {

    /**
     * Builder which creates instances of [presenters][P].
     *
     * @param P The type of the presenter which this builder creates.
     */
    interface Builder<out P : Presenter<*>> {

        /**
         * Creates a new presenter from the current state of this builder.
         *
         * @return The new presenter.
         */
        fun build(): P
    }

    /**
     * Attaches the given [view] to this presenter.
     *
     * @param view The view to be attached.
     *
     * @see detachView
     */
    fun attachView(view: V)

    /**
     * Detaches the given [view], previously attached by [attachView], from this presenter.
     *
     * @param view The view to be detached.
     *
     * @see attachView
     */
    fun detachView(view: V)

    /**
     * Destroys this presenter, so it can no longer be used.
     */
    fun destroy()
}
