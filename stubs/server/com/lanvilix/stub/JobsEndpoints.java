package com.lanvilix.stub;

/**
 * The web-service stand-in's jobs endpoints, each doing its work on the in-memory state.
 */
class JobsEndpoints {

    static void register(final WebServiceStub stub) {
    }
}
