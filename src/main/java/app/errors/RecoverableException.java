package app.errors;

/** A failure that affects one item only, so the operation may go on with the others. */
public class RecoverableException extends RepoException {
}
