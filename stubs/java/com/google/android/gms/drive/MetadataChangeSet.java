// Stand-in for Google Play services Drive (play-services-drive, a sign-in service that is not rebuilt): a new file's metadata; the local folder keeps only the title, as the file name.
package com.google.android.gms.drive;

public final class MetadataChangeSet {

    final String title;

    private MetadataChangeSet(String title) {
        this.title = title;
    }

    public static class Builder {

        private String title;

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        /**
         * Ignored here, as is setStarred. The real builder records both in the new file's
         * metadata.
         */
        public Builder setMimeType(String mimeType) {
            return this;
        }

        public Builder setStarred(boolean starred) {
            return this;
        }

        public MetadataChangeSet build() {
            return new MetadataChangeSet(title);
        }
    }
}
