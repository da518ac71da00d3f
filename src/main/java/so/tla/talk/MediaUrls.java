package so.tla.talk;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;

/** URL and image helpers for media. */
abstract class MediaUrls {
	/** Build a normalized /api/v1/attachments URL below the configured server. */
	static URI attachmentUrl(String serverUrl, String attachmentId) {
		final UUID attachment;
		try {
			attachment=UUID.fromString(attachmentId);
		} catch(IllegalArgumentException|NullPointerException error) {
			throw new IllegalArgumentException("Invalid attachment ID", error);
		}
		// Only the lowercase canonical UUID form is accepted, so "ABC..." or short forms fail even
		// though they parse.
		if(!attachment.toString().equals(attachmentId)) {
			throw new IllegalArgumentException("Attachment ID must be canonical");
		}
		return ApiPaths.toApiUri(serverUrl,"/api/v1/attachments/"+attachmentId);
	}

	/** Build a normalized /api/v1/custom-emojis image URL below the configured server. */
	static URI customEmojiUrl(String serverUrl, String customEmojiId) {
		final UUID emoji;
		try {
			emoji=UUID.fromString(customEmojiId);
		} catch(IllegalArgumentException|NullPointerException error) {
			throw new IllegalArgumentException("Invalid custom emoji ID", error);
		}
		if(!emoji.toString().equals(customEmojiId)) {
			throw new IllegalArgumentException("Custom emoji ID must be canonical");
		}
		return ApiPaths.toApiUri(serverUrl,"/api/v1/custom-emojis/"+customEmojiId+"/image");
	}

	/**
	 * Everything outside the RFC 3986 unreserved set is encoded as an uppercase %XX per UTF-8
	 * byte, e.g. "a b" becomes "a%20b".
	 */
	private static String percentEncode(String value) {
		byte[] bytes=value.getBytes(StandardCharsets.UTF_8);
		StringBuilder encoded=new StringBuilder(bytes.length);
		for(byte current:bytes) {
			int ch=unsignedByte(current);
			if((ch>='a'&&ch<='z')||(ch>='A'&&ch<='Z')||(ch>='0'&&ch<='9')||ch=='-'||ch=='.'||ch=='_'||ch=='~') {
				encoded.append((char)ch);
				continue;
			}
			encoded.append('%');
			encoded.append(Character.toUpperCase(Character.forDigit((ch>>>4)&0xf,16)));
			encoded.append(Character.toUpperCase(Character.forDigit(ch&0xf,16)));
		}
		return encoded.toString();
	}

	private static int unsignedByte(byte value) {
		return value&0xff;
	}

	/** Checks the leading bytes against the signature of the given image MIME type. */
	static boolean matchesImageSignature(byte[] bytes, String mimeType) {
		if(bytes==null||bytes.length==0||mimeType==null) return false;
		switch(mimeType) {
			case "image/png":
				// WebP is checked as RIFF at offset 0 and WEBP at 8; the size bytes between them
				// are ignored.
				return bytes.length>=8&&unsignedByte(bytes[0])==0x89&&bytes[1]=='P'&&bytes[2]=='N'&&bytes[3]=='G'&&
					bytes[4]==0x0D&&bytes[5]==0x0A&&bytes[6]==0x1A&&bytes[7]==0x0A;
			case "image/gif":
				return bytes.length>=6&&bytes[0]=='G'&&bytes[1]=='I'&&bytes[2]=='F'&&bytes[3]=='8'&&
					(bytes[4]=='7'||bytes[4]=='9')&&bytes[5]=='a';
			case "image/jpeg":
				return bytes.length>=3&&unsignedByte(bytes[0])==0xFF&&unsignedByte(bytes[1])==0xD8&&
					unsignedByte(bytes[2])==0xFF;
			case "image/webp":
				return bytes.length>=12&&bytes[0]=='R'&&bytes[1]=='I'&&bytes[2]=='F'&&bytes[3]=='F'&&
					bytes[8]=='W'&&bytes[9]=='E'&&bytes[10]=='B'&&bytes[11]=='P';
			default:
				return false;
		}
	}

	/** Returns the bare MIME type for JPEG, PNG and WebP; GIF only when the flag is set; otherwise null. */
	static String normalizeImageMimeType(String mimeType, boolean acceptAttachmentDefault) {
		if(mimeType==null) return null;
		// Parameters after ";" are dropped, e.g. "Image/PNG; q=1" becomes "image/png".
		String normalized=mimeType.split(";",2)[0].trim().toLowerCase(Locale.ROOT);
		switch(normalized) {
			case "image/jpeg":
			case "image/png":
			case "image/webp":
				return normalized;
			case "image/gif":
				return acceptAttachmentDefault?normalized:null;
			default:
				return null;
		}
	}

	/** Both sides positive and at most 512. */
	static boolean isValidThumbnailSize(int width, int height) {
		return width>0&&height>0&&width<=512&&height<=512;
	}

	/** Both sides positive, at most 8192, and no more than 24 million pixels. */
	static boolean isValidImageSize(int width, int height) {
		// Widened to long so 8192×8192 cannot overflow before the 24 000 000 limit is applied.
		return width>0&&height>0&&width<=8192&&height<=8192&&
			(long)width*(long)height<=24_000_000L;
	}

	/** Build the small avatar URL for a user ID. */
	static URI avatarUrl(String serverUrl, String userId) {
		if(!MobileAuthPlugin.validScopeId(userId)) {
			throw new IllegalArgumentException("Invalid avatar user ID");
		}
		// The ID is percent-encoded so it stays one path segment; the query is added after
		// validation of the path.
		return ApiPaths.toApiUri(serverUrl,"/api/v1/users/"+percentEncode(userId)+"/avatar?size=small");
	}

	static URI teamLogoUrl(String serverUrl, String teamId) {
		if(!MobileAuthPlugin.validScopeId(teamId)) {
			throw new IllegalArgumentException("Invalid team ID");
		}
		return ApiPaths.toApiUri(serverUrl,"/api/v1/teams/"+percentEncode(teamId)+"/logo");
	}
}
