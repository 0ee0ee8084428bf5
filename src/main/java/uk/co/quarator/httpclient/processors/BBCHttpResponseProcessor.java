/*
 * One conversion step from an input value to an output, failing with ResponseProcessorException.
 */
package uk.co.quarator.httpclient.processors;

public interface BBCHttpResponseProcessor<INPUT, OUTPUT> {

    OUTPUT process(INPUT input) throws ResponseProcessorException;

    class ResponseProcessorException extends Exception {
        public ResponseProcessorException(String message) {
            super(message);
        }
    }
}
