package app.support;

/**
 * Owner of the LatchHolder that waits for the user's answer to a prompt.
 */
interface LatchOwner {
}
