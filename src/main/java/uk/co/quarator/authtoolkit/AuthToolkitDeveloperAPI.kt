package uk.co.quarator.authtoolkit

/**
 * Developer access to a running toolkit. The developer helpers themselves are the top-level
 * functions getExpDatFile and sendOptimizelyEvent.
 */
interface AuthToolkitDeveloperAPI
