/*
 * The three states an ApiResource reports: loading, success, error.
 */
package co.valmera.app.ui.base

enum class ResourceStatus {
    LOADING, SUCCESS, ERROR
}
