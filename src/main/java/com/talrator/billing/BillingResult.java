package com.talrator.billing;

/** 
 * Stores the billingResult and resultCode 
 */ 
public class BillingResult { 
       
        /**
         * Result codes. A new result holds NONE (0) until setResultCode is called. The setters are
         * protected, so results are filled in from this package or by subclasses.
         */
        public static final int BILLING_RESULT_NONE = 0; 
        public static final int BILLING_RESULT_SUCCESS = 1; 
        public static final int BILLING_RESULT_FAILED = 2; 
        public static final int BILLING_RESULT_CANCELLED = 3; 
       
        private int resultCode; 
        private String billingIndex; 
        private Object returningObject; 
        /**
         * operator stays 0, and code and desc stay null, until a wrapper sets them.
         */
        private int operator; 
        private String code; 
        private String desc; 
       
        /**
         * @return the billingIndex
         */
        public String getBillingIndex() {
			return billingIndex;
		}

		/**
         * @return the code
         */
        public String getCode() {
			return code;
		}

		/**
         * @return the desc
         */
        public String getDesc() {
			return desc;
		}

		/**
         * @return the operator
         */
        public int getOperator() {
			return operator;
		}

		/**
         * @return the resultCode
         */
        public int getResultCode() {
			return resultCode;
		}

		/**
         * @return the returningObject
         */
        public Object getReturningObject() {
			return returningObject;
		}

		/**
         * @param billingIndex the billingIndex to set
         */
        protected void setBillingIndex(final String billingIndex) {
			this.billingIndex = billingIndex;
		}

		/**
         * @param code the code to set
         */
        protected void setCode(final String code) {
			this.code = code;
		}

		/**
         * @param desc the desc to set
         */
        protected void setDesc(final String desc) {
			this.desc = desc;
		}

		/**
         * @param operator the operator to set
         */
        protected void setOperator(final int operator) {
			this.operator = operator;
		}

		/**
         * @param resultCode the resultCode to set
         */
        protected void setResultCode(final int resultCode) {
			this.resultCode = resultCode;
		}

		/**
         * @param returningObject the returningObject to set
         */
        protected void setReturningObject(final Object returningObject) {
			this.returningObject = returningObject;
		}       
       
        /**
         * Every value is written as a JSON string, numbers included: resultCode 1 becomes
         * "resultCode": "1". A null field becomes the quoted text "null", and returningObject is
         * written through its toString.
         */
        public String toJSON() {
                return "{" +
                                "\"resultCode\": \"" + resultCode + "\"," +
                                "\"billingIndex\": \"" + billingIndex + "\"," +
                                "\"returningObject\": \"" + returningObject + "\"," +
                                "\"operator\": \"" + operator + "\"," +
                                "\"code\": \"" + code + "\"," +
                                "\"desc\": \"" + desc + "\"" +
                                "}";
        }

		@Override
		public String toString() {
			return "BillingResult [resultCode=" + resultCode + ", billingIndex="
					+ billingIndex + ", returningObject=" + returningObject
					+ ", operator=" + operator + ", code=" + code + ", desc="
					+ desc + "]";
		}
       
}
