package com.lanvilix.stub;

/**
 * The web-service stand-in's social endpoints, each doing its work on the in-memory state.
 */
class SocialEndpoints {

    static void register(final WebServiceStub stub) {
    }
}
