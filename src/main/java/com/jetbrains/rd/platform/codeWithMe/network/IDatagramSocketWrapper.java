/*
 * Declares the socket contract that DatagramSocketWrapper implements. Each handler stays advised
 * until the Lifetime passed with it ends, and handlers are Kotlin function types, so Kotlin
 * callers pass lambdas.
 */
package com.jetbrains.rd.platform.codeWithMe.network;

import com.jetbrains.rd.util.lifetime.Lifetime;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.net.InetSocketAddress;

/**
 * A datagram socket whose packets go to the handler advised for their sender's address, or else to the
 * remaining-packets handlers. Declared in Java so that Kotlin reads {@link #getLocalAddress()} as a property too.
 */
public interface IDatagramSocketWrapper {
  /**
   * DatagramSocketWrapper returns null while its socket is unbound.
   */
  @Nullable
  InetSocketAddress getLocalAddress();

  void adviseOnRemainingPackets(@NotNull Lifetime lifetime, @NotNull Function2<? super InetSocketAddress, ? super byte[], Unit> handler);

  void adviseOnSpecificAddressPackets(@NotNull Lifetime lifetime, @NotNull InetSocketAddress address, @NotNull Function1<? super byte[], Unit> handler);

  /**
   * The whole buffer goes as one datagram.
   */
  void send(@NotNull byte[] buffer, @NotNull InetSocketAddress address);
}
