package com.mivitra.taxidriver.library.anotation;

import java.lang.annotation.Retention;

import javax.inject.Qualifier;

import static java.lang.annotation.RetentionPolicy.RUNTIME;

/**
 * Marks the Context of the activity that owns the graph.
 */
@Qualifier
@Retention(RUNTIME)
public @interface ForActivity {
}
