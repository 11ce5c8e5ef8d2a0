/*
 * Spring bean exposing the set of 809 protocol types read from system.t809EffectProtocolTypes.
 * Spring splits a comma-separated value into the set.
 */
package com.zw.component;

import java.util.Set;

import lombok.Getter;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Getter
@Component
public class T809VerificationData {
    @Value("${system.t809EffectProtocolTypes}")
    private Set<String> effectProcolTypeSet;
}
