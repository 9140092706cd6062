/*
 * Subclasses the support-library FileProvider without adding or overriding anything.
 */
package com.pridario.CallLog;

import android.support.v4.content.FileProvider;

public class GenericFileProvider extends FileProvider {}
