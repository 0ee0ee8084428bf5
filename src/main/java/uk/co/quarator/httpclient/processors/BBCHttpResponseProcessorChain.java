/*
 * Runs a response body through an ordered list of processors, handing each one's result to the
 * next, and casts the last result to OUTPUT. Equality and hashing depend only on that list.
 */
package uk.co.quarator.httpclient.processors;

import java.util.List;

public class BBCHttpResponseProcessorChain<OUTPUT> {

    public final List<BBCHttpResponseProcessor<?, ?>> responseProcessors;

    public BBCHttpResponseProcessorChain(List<BBCHttpResponseProcessor<?, ?>> responseProcessors) {
        this.responseProcessors = responseProcessors;
    }

    @SuppressWarnings("unchecked")
    public OUTPUT process(byte[] response) throws BBCHttpResponseProcessor.ResponseProcessorException
    {
        Object currentResult = response;
        // The raw type lets each stage take the previous stage's Object, so nothing checks at
        // compile time that one stage's output fits the next stage's input.
        for (BBCHttpResponseProcessor processor : responseProcessors)
        {
            currentResult = processor.process(currentResult);
        }

        // With an empty list the byte array itself is returned, cast to OUTPUT.
        return (OUTPUT) currentResult;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BBCHttpResponseProcessorChain that = (BBCHttpResponseProcessorChain) o;
        return responseProcessors != null ? responseProcessors.equals(that.responseProcessors) : that.responseProcessors == null;
    }

    @Override
    public int hashCode() {
        return responseProcessors != null ? responseProcessors.hashCode() : 0;
    }
}
