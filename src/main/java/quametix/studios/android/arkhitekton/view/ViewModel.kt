package quametix.studios.android.arkhitekton.view

/**
 * View model holding data for a [view][View].
 *
 * @see View
 */
interface ViewModel
