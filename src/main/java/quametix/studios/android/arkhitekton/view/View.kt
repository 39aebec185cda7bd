package quametix.studios.android.arkhitekton.view

import android.arch.lifecycle.LifecycleOwner

/**
 * View of the MVP architecture, typically an Activity or a Fragment, which owns a lifecycle
 * observed by the presenter attached to it.
 *
 * @param VM The type of the view model that holds data for this view.
 *
 * @see ViewModel
 */
interface View<VM : ViewModel> : LifecycleOwner
