package com.zoho.resource;

import com.zoho.resource.RepresentationProto.PBRepresentation;
import com.zoho.resource.RepresentationProto.PBRepresentationOrBuilder;

import java.util.ArrayList;
import java.util.List;

/**
 * Exception of the REST resource framework. It carries an ErrorCode, an optional error message, the
 * resource (source) and the columns that the error concerns.
 */
public class ResourceException extends Exception {
	private static final long serialVersionUID = 1L;

	private ErrorCode errorCode;
	private String errorMessage;
	private String errorResource;
	private List<String> errorColumns;

	public ResourceException(ErrorCode errorCode) {
		// The Exception message is the code's description, but getMessage below builds its own
		// text.
		super(errorCode != null ? errorCode.getDescription() : null);
		this.errorCode = errorCode;
	}

	public ResourceException(ErrorCode errorCode, String errorMessage) {
		this(errorCode);
		this.errorMessage = errorMessage;
	}

	/** errorColumns names what the error concerns (for a refused access, the roles that would be allowed). */
	public ResourceException(ErrorCode errorCode, String errorMessage, List<String> errorColumns) {
		this(errorCode, errorMessage);
		this.errorColumns = errorColumns;
	}

	/** source names the resource the error concerns. */
	public ResourceException(String source, ErrorCode errorCode, String errorMessage) {
		this(errorCode, errorMessage);
		this.errorResource = source;
	}

	/** The cause's message becomes the error message. */
	public ResourceException(ErrorCode errorCode, Throwable cause) {
		// A cause with no message gives the text "null" as the error message, not a null one.
		this(errorCode, cause != null ? String.valueOf(cause.getMessage()) : null);
		initCause(cause);
	}

	/**
	 * The exception an error representation carries: its code is looked up in the enum its error
	 * class names (ResourceErrorCode when none), Z101 for a code that enum does not hold.
	 */
	public ResourceException(PBRepresentationOrBuilder pbr) {
		// When both are set, the localized message is used instead of the error cause.
		this(pbr.hasErrorResource() ? pbr.getErrorResource() : null, errorCodeOf(pbr),
				pbr.hasLocalizedMessage() ? pbr.getLocalizedMessage() : (pbr.hasErrorCause() ? pbr.getErrorCause() : null));
		if (pbr.getErrorColumnCount() > 0) {
			setErrorColumn(pbr.getErrorColumnList());
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static ErrorCode errorCodeOf(PBRepresentationOrBuilder pbr) {
		// Without an error code, the HTTP status picks one: 401 gives A101, 403 gives A103, 404
		// gives A102, and anything else Z101.
		if (!pbr.hasErrorCode()) {
			switch (pbr.getHttpResponseCode()) {
			case 401:
				return ResourceErrorCode.A101;
			case 403:
				return ResourceErrorCode.A103;
			case 404:
				return ResourceErrorCode.A102;
			default:
				return ResourceErrorCode.Z101;
			}
		}
		try {
			// An error class that cannot be loaded or is not an enum, or a code that the enum
			// lacks, all fall to Z101 through the catch.
			Class cls = pbr.hasErrorClass() ? Class.forName(pbr.getErrorClass()) : ResourceErrorCode.class;
			return (ErrorCode) Enum.valueOf(cls, pbr.getErrorCode());
		} catch (Exception ex) {
			return ResourceErrorCode.Z101;
		}
	}

	/** Writes the error into a representation: code, message, resource, columns, and the code's HTTP status. */
	public void updatePBR(PBRepresentation.Builder pbr) {
		if (errorCode != null) {
			pbr.setErrorCode(errorCode.getErrorCode());
			// The class name is written with the code so that the PBRepresentation constructor can
			// look the code up in the same enum.
			pbr.setErrorClass(errorCode.getClass().getName());
			if (errorCode.hasHttpResponseCode()) {
				pbr.setHttpResponseCode(errorCode.getHttpResponseCode());
			}
		}
		pbr.setExceptionClass(getClass().getName());
		if (errorMessage != null) {
			pbr.setLocalizedMessage(errorMessage);
		}
		if (errorResource != null) {
			pbr.setErrorResource(errorResource);
		}
		if (errorColumns != null) {
			// Replaces any columns already in the representation rather than appending to them.
			pbr.clearErrorColumn().addAllErrorColumn(errorColumns);
		}
	}

	public ErrorCode getErrorCodeObj() {
		return errorCode;
	}

	public String getErrorCode() {
		return errorCode != null ? errorCode.getErrorCode() : null;
	}

	/** The message shown to the user in place of the code's description. */
	public ResourceException setLocalizedMessage(String message) {
		this.errorMessage = message;
		return this;
	}

	public boolean hasErrorMessage() {
		return errorMessage != null;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public String getErrorResource() {
		return errorResource;
	}

	public ResourceException setErrorResource(String resource) {
		this.errorResource = resource;
		return this;
	}

	public List<String> getErrorColumns() {
		return errorColumns;
	}

	public ResourceException setErrorColumn(List<String> columns) {
		// Copies the list, so later addErrorColumn calls never change the caller's list.
		errorColumns = new ArrayList<String>(columns);
		return this;
	}

	public ResourceException addErrorColumn(ResourceColumn column) {
		return addErrorColumn(column.column());
	}

	public ResourceException addErrorColumn(String column) {
		if (errorColumns == null) {
			errorColumns = new ArrayList<String>();
		}
		errorColumns.add(column);
		return this;
	}

	@Override
	public String getMessage() {
		// For example, a Z102 on Account with one column and no message of its own gives
		// "ResourceError:Z102:Account:Duplicate Value:[EMAIL]".
		StringBuilder sb = new StringBuilder("ResourceError:").append(getErrorCode());
		if (errorResource != null) {
			sb.append(":").append(errorResource);
		}
		sb.append(":").append(hasErrorMessage() ? errorMessage : (errorCode != null ? errorCode.getDescription() : null));
		if (errorColumns != null) {
			sb.append(":").append(errorColumns);
		}
		return sb.toString();
	}

	/** Error codes of the framework itself; the A1xx codes carry an HTTP status. */
	public enum ResourceErrorCode implements ErrorCode {
		A101("Unauthorized", 401),
		A102("Not found", 404),
		A103("Access Denied", 403),
		R101("Method not allowed for the resource", 400),
		R102("Resource instance is needed to identify the resource", 400),
		R103("Resource location is not present", 400),
		R104("Unsupported characters in the value", 400),
		R105("Write not allowed for the resource", 403),
		R106("Operation not allowed for the resource", 403),
		R107("Identifier value is empty", 400),
		R108("Resource already exists in the cache", 409),
		R109("Criteria not supported", 400),
		R110("Parent resource could not be resolved", 400),
		Z101("General Exception", 500),
		Z102("Duplicate Value", 400),
		Z103("Value cannot be null", 400),
		Z104("Value is more than the maximum length", 400),
		Z105("Value is not in the allowed values", 400),
		Z106("Value does not follow the pattern", 400),
		Z107("Value is not in the allowed range", 400),
		Z113("Database access failed", 500),
		DDH101("Criteria on the zid column is needed", 400),
		DDH102("Criteria on the app name column is needed", 400),
		DDH103("Criteria on the email id column is needed", 400),
		DDH104("OR criteria not supported", 400),
		DDH105("Only EQUALS criteria supported", 400),
		INPUT_ERROR_102("Invalid input parameter", 400);

		private final String description;
		private final int httpResponseCode;

		ResourceErrorCode(String description, int httpResponseCode) {
			this.description = description;
			this.httpResponseCode = httpResponseCode;
		}

		@Override
		public String getErrorCode() {
			return name();
		}

		/**
		 * The code for a database error number (MariaDB/MySQL): 1062 duplicate entry, 1048 column
		 * cannot be null, 1406 data too long; null for any other.
		 */
		public static ResourceErrorCode valueOf(int databaseErrorCode) {
			switch (databaseErrorCode) {
			case 1062:
				return Z102;
			case 1048:
				return Z103;
			case 1406:
				return Z104;
			default:
				return null;
			}
		}

		@Override
		public String getDescription() {
			return description;
		}

		@Override
		public int getHttpResponseCode() {
			return httpResponseCode;
		}

		@Override
		public boolean hasHttpResponseCode() {
			return httpResponseCode != -1;
		}
	}
}
