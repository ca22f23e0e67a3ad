package app.support;

import java.io.IOException;

/**
 * Construct a source adapter
 */
public final class SourceAdapter implements StreamProvider {
    /**
     * Create a stream adapter from a data source
     *
     * @param source the source we are using to generate the stream
     */
    SourceAdapter(DataSource source) {
        this.source = source;
    }

    //----------------------------------------------------
    // interface StreamProvider
    //----------------------------------------------------
    @Override
    public final Asn1Object read() throws IOException {
        // Each call opens the source again and wraps it in a new input stream.
        return new DerSequence(source.readVector());
    }

    @Override
    public final Asn1Object readSafe() {
        try {
            return read();
        } catch (IOException ex) {
            // The checked exception is turned into an unchecked one for callers that cannot throw
            // IOException. Only the message is kept.
            throw new IllegalStateException(ex.getMessage());
        }
    }

    //--------------------------------------------------
    // Private local variables
    //--------------------------------------------------
    private DataSource source;
}
