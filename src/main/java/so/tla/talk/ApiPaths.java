package so.tla.talk;

import kotlin.collections.ArraysKt;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;
import java.util.Set;

abstract class ApiPaths {
	/**
	 * Methods are compared after trim and upper-casing in normalizeMethod.
	 */
	private static final Set allowedMethods=SetFactory.setOfFive("GET","POST","PUT","PATCH","DELETE");
	private static final Set allowedApiPaths=ArraysKt.toSet(new String[]{
		"/api/v1/dev/session",
		"/api/v1/ldap/session",
		"/api/v1/local/session",
		"/api/v1/session",
		"/api/v1/mobile/ldap/session",
		"/api/v1/mobile/local/session",
		"/api/v1/mobile/oidc/authorize",
		"/api/v1/mobile/oidc/session",
		"/api/v1/mobile/session/refresh",
		"/api/v1/mobile/session/team",
		"/api/v1/mobile/session",
		"/api/v1/mobile/web-session"
	});

	/**
	 * Joins the normalized base URL with a validated API path and checks that
	 * the result stays on the same HTTPS host and port.
	 */
	static URI toApiUri(String baseUrl,String apiPath) {
		String base=OutboxHashes.normalizeOrigin(baseUrl);
		// Backslashes and control characters are rejected before parsing, since they could alter
		// how the path is resolved.
		if(apiPath==null||apiPath.isEmpty()||apiPath.length()>4_096||hasControlChars(apiPath)||apiPath.indexOf('\\')>=0) throw new IllegalArgumentException("API path is invalid");
		URI parsed; try { parsed=new URI(apiPath); } catch(URISyntaxException error) { throw new IllegalArgumentException("API path is invalid",error); }
		String path=parsed.getRawPath(), lowerPath=path==null?"":path.toLowerCase(Locale.ROOT);
		// Encoded percent, dot, slash and backslash are refused, as is any path that normalize()
		// would change, so "/api/v1/a/../b" cannot step outside the prefix.
		if(parsed.isAbsolute()||parsed.isOpaque()||parsed.getRawAuthority()!=null||parsed.getRawFragment()!=null||path==null||!path.startsWith("/api/v1/")||path.contains("//")||lowerPath.contains("%25")||lowerPath.contains("%2e")||lowerPath.contains("%2f")||lowerPath.contains("%5c")||!parsed.normalize().getRawPath().equals(path)) throw new IllegalArgumentException("API path is not allowed");
		// Session endpoints listed above are rejected, also when a letter is percent-encoded, the
		// case differs or a slash trails, since the server routes those to the same endpoint.
		if(allowedApiPaths.contains(parsed.getPath().toLowerCase(Locale.ROOT).replaceAll("/+$",""))) throw new IllegalArgumentException("API path is not allowed");
		// The raw apiPath, including any query, is appended to the base; the checks below make
		// sure the result still targets the configured host and port over HTTPS.
		URI result=URI.create(base+apiPath), configured=URI.create(base);
		if(!"https".equalsIgnoreCase(result.getScheme())||!configured.getHost().equalsIgnoreCase(result.getHost())||configured.getPort()!=result.getPort()||result.getRawUserInfo()!=null||result.getRawFragment()!=null) throw new IllegalArgumentException("API destination is invalid");
		return result;
	}

	/** True when both IDs are set and differ, and the candidate is more than 30 seconds newer than the active one. */
	static boolean isStaleDuplicate(String candidateId,long candidateIssuedAt,String activeId,long activeIssuedAt) {
		// Exactly 30 000 ms newer is not stale; equal IDs never count.
		return candidateId!=null&&activeId!=null&&!candidateId.equals(activeId)&&candidateIssuedAt>activeIssuedAt+30_000L;
	}

	private static boolean hasControlChars(String value) { for(int index=0;index<value.length();index++) { char c=value.charAt(index); if(c<0x20||c==0x7f) return true; } return false; }

	/**
	 * DELETE is allowed but not treated as a write.
	 */
	static boolean isWriteMethod(String method) {
		return "POST".equals(method)||"PUT".equals(method)||"PATCH".equals(method);
	}

	static String normalizeMethod(String method) {
		if(method==null) throw new IllegalArgumentException("Method is required");
		String normalized=method.trim().toUpperCase(Locale.ROOT);
		if(!allowedMethods.contains(normalized)) throw new IllegalArgumentException("Method is not allowed");
		return normalized;
	}
}
