// Stand-in for Firebase's ktx Firebase object: the receiver of extensions such as Firebase.messaging.
package com.google.firebase.ktx

object Firebase
