/*
 * Carries no data: its type alone signals that an upgrade is required, posted by LoginHelper on a
 * 426 reply.
 */
package com.calvetec.fieldnotesv3.util;

public class UpgradeRequiredEvent {
}
