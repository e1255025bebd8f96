package com.lanvilix.stub;

/**
 * The web-service stand-in's about endpoints, each doing its work on the in-memory state.
 */
class AboutEndpoints {

    static void register(final WebServiceStub stub) {
    }
}
