package app.ui.dialog

/**
 * One row of a BottomSheetMenu.
 */
interface DialogItem
