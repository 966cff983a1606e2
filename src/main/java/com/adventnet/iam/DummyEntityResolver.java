/*
 * Exposes the security package's DummyEntityResolver under this package, adding nothing.
 */
package com.adventnet.iam;

public class DummyEntityResolver extends com.adventnet.iam.security.DummyEntityResolver{
}
