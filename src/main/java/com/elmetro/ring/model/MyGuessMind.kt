package com.elmetro.ring.model

/**
 * One option of a new guess as the server takes it in answer_option: its number ("1" to "3") and
 * its text, serialised by Gson.
 */
class MyGuessMind(var id: String, var title: String)
