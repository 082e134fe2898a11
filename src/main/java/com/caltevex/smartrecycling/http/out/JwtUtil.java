package com.caltevex.smartrecycling.http.out;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;

import java.util.Date;
import java.util.Map;

/** Signs the third-party requests. */
public final class JwtUtil {

    private JwtUtil() {
    }

    /** An HS256 token of the claims, issued now, signed with the secret's bytes. */
    public static String generateToken(Map<String, Object> claims, String secret) {
        if (secret == null || secret.isEmpty()) {
            throw new IllegalArgumentException("no device id to sign with");
        }
        return JWT.create().withPayload(claims).withIssuedAt(new Date()).sign(Algorithm.HMAC256(secret));
    }
}
