package uk.co.quarator.authtoolkitshared

/**
 * Experiments the toolkit runs; key is the feature flag key in the experiment datafile.
 */
enum class ExperimentKeys(val key: String) {
    ChildProfileDateOfBirthTest("child_profile_dob_test")
}

/**
 * Events logged against an experiment; key is the event key in the datafile.
 */
enum class EventKey(val key: String) {
    ProfileCreated("profile_created")
}

/**
 * Variations of the experiments above; key is the variation key in the datafile.
 */
enum class Variant(val key: String) {
    NoDrawer("no_drawer")
}
