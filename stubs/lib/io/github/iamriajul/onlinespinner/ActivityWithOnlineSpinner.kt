// Stand-in for the unpublished library io.github.iamriajul onlinespinner, written from the app's
// calls: the screen side of OnlineSpinner, which counts finished loads.
package io.github.iamriajul.onlinespinner

interface ActivityWithOnlineSpinner {
    /** Loads finished so far (successful or not); OnlineSpinner counts them up. */
    var fieldsLoaded: Int

    /** The number of loads after which the loader is hidden and onOnlineSpinnerCompleted runs. */
    var totalFieldsCount: Int

    fun hideLoader()

    fun onOnlineSpinnerCompleted() {
    }
}
