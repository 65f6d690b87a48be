// Stand-in for the annotation com.google.firebase.firestore.IgnoreExtraProperties (firebase-firestore is not served
// here); read by the in-memory FirebaseFirestore stand-in's DocumentMapper.
package com.google.firebase.firestore;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface IgnoreExtraProperties {
}
