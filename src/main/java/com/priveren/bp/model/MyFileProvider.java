/*
 * Empty subclass of the support-library FileProvider; it adds no behaviour of its own.
 */
package com.priveren.bp.model;

import android.support.v4.content.FileProvider;

public class MyFileProvider extends FileProvider {
}
