/*
 * Four constants that name how a step of a location request ended; they carry no data or
 * behaviour.
 */
package ai.lanromex.openbot.model.pojos.internal.location

/**
 * Outcome of a step of a location request, as BaseActivity reports it.
 */
enum class ILocationFetchStatus {
    PERMISSION_GRANTED,
    PERMISSION_DENIED,
    SERVICE_NOT_ENABLED,
    FETCHING_FAILED
}
