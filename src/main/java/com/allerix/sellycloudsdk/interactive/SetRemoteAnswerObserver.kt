/*
 * Observer for applying a remote answer, relying entirely on SdpAdapter's default callbacks.
 */
package com.allerix.sellycloudsdk.interactive

internal class SetRemoteAnswerObserver(client: InteractiveCallClient) :
    InteractiveCallClient.SdpAdapter("setRemoteAnswer")
