/*
 * Lets callers pass a RefOp whose apply, revert and cancel calls all ignore the request.
 */
package app.repo.ops;

/**
 * Do-nothing implementation of RefOp.
 */
class NullOperation implements RefOp
{

    @Override
    public void apply(Request operation)
    {
    }

    @Override
    public void revert(Request operation)
    {
    }

    @Override
    public void cancel(Request operation)
    {
    }

}
