package uk.co.quarator.authtoolkit.enums

enum class AuthType {
    SIGN_IN,
    REGISTER,
    NATIVE;

    /**
     * Returns the group type for the given authentication operation.
     *
     * The group type is a string representation of the operation type.
     * It can be either "register" or "sign-in".
     *
     * @return A string representing the group type of the authentication operation.
     */
    val groupType: String get() {
        // Only REGISTER maps to "register". SIGN_IN and NATIVE both report "sign-in".
        return if (this == REGISTER) "register" else "sign-in"
    }

    /**
     * Returns the group Spec ID for the given authentication operation.
     *
     * @return A string representing the group spec ID for the authentication operation.
     */
    val groupSpecId: String get() {
        // NATIVE shares the sign-in spec ID.
        return if (this == REGISTER) "e0b4ea1a-0f5d-4f3f-8516-6abe682adffe" else "30ec9cc3-57f4-448b-b31b-3318e9cfaca0"
    }

    /**
     * Returns the group spec version.
     *
     * @return The group spec version as a string.
     */
    val groupSpecVersion: String get() {
        // The same version is used for every type.
        return "v1.2.0"
    }

    val categoryName: String get() {
        // NATIVE falls under "signin", like SIGN_IN.
        return if (this == REGISTER) {
            "registration"
        } else {
            "signin"
        }
    }
}
