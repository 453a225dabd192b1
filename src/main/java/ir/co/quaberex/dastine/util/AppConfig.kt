/*
 * Picks the certificate, provider name, bank id, bank code and service code for the current build
 * by comparing BuildConfig.BUILD_TYPE with the constants in BuildTypes. The lookup logic sits in
 * the companion's getters. ConfigValues has no fields and forwards each read to the companion, and
 * DEFAULT is one shared instance of it. ConfigValues also derives a public key from the selected
 * certificate: it Base64-decodes the certificate, parses it as X.509 and Base64-encodes the key's
 * encoded form.
 */
package ir.co.quaberex.dastine.util

import ir.co.quaberex.dastine.BuildConfig
import java.io.ByteArrayInputStream
import java.security.cert.CertificateFactory
import java.util.Base64

/**
 * All values are read through the companion, or through DEFAULT. Each property re-runs its `when` against
 * BuildConfig.BUILD_TYPE on every access. Branches are tried top to bottom, so the first match
 * wins, and a build type not listed in a property falls to that property's else branch.
 */
abstract class AppConfig {

    /**
     * BuildConfig.BUILD_TYPE is a compile-time constant, so within one build every comparison
     * below has a fixed result. The suppression only silences the IDE inspection that would flag
     * that.
     */
    @Suppress("ConstantConditionIf")
    companion object {

        /** This build's values, as the screens read them. */
        @JvmField
        val DEFAULT = ConfigValues()

        /**
         * Holds a Base64 X.509 certificate, which ConfigValues.encryptionKey decodes and parses.
         * Every branch except Aviation returns the same literal, so a new build type with no
         * branch still gets that certificate through else.
         */
        val certificate: String
            get() = when {
                 BuildConfig.BUILD_TYPE == BuildTypes.AyandeSign ->   "MIIDqDCCApCgAwIBAgIIcSsdyaCppFkwDQYJKoZIhvcNAQELBQAwLzESMBAGA1UEAwwJVGVzdFN1YkNBMQwwCgYDVQQKDANQS0kxCzAJBgNVBAYTAklSMB4XDTIwMDQyNzA2MTE0NVoXDTIzMDQyNzA2MTE0NVowFzEVMBMGA1UEAwwMTVZSQWN0aXZhdG9yMIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAjKoOE1VKTudieKeoC7fSMZg93owbByWBfTJ9jsUOHpwrczaqBB/B5H2n5/WgmcqbU5aQQ+Icdorb3kCtZr5L/QdNvX/IyohwmnjEA0Vy9LD7XA9vYMm+NHV16e+AfjWLpGTF/+EeWxSfX5+lXgMTtlFLhLhgt6EtZq2MJ7/veM3nuyl/sXtc86D6IrjSBu1UOdUwftB4um/IY2ns2RghWrTmpBbRsqWsozYjSr+oKh91qQ/+klqiqSLkcJCifjgzRUW+MhFZ/KtF0g5xwfDLMLGAudDe4PCPhHKLbhnV73KwPO1R2Tl6RG3qYttTYmXeyCXmvIYGkFfWKDsVsmsvJwIDAQABo4HfMIHcMEAGCCsGAQUFBwEBBDQwMjAwBggrBgEFBQcwAYYkaHR0cDovL3ZhLnRyYWluaW5ncGthLnBraS5jby5pci9vY3NwMB0GA1UdDgQWBBTaGAHK8TidBU7Uf96LhttI+CoPezAMBgNVHRMBAf8EAjAAMB8GA1UdIwQYMBaAFDkmNnubyYi1/SBn/LLGsOU2WUogMDoGA1UdHwQzMDEwL6AtoCuGKWh0dHA6Ly92YS50cmFpbmluZ3BrYS5wa2kuY28uaXIvc3ViY2EuY3JsMA4GA1UdDwEB/wQEAwIGwDANBgkqhkiG9w0BAQsFAAOCAQEAK5I0dUEDaHYVN1xJhX15aBc6sGhWI3UFDYjsWn5P83xnd1tI1Itdcx1NI1M+/e7AF+0tbSUUl05S5oMFOPRNeUVIZEXVpex7DkImaXgC7dC+4OdrhbjIemAzGLnXhGzX7AFfwoyQ9iLbRr8bjgS7OTEMKszSdzoGoi82CLw3OMJLS7sfMokPVziwNaColU5LdEBLmOFhWnj094FmZTyUALVdE0dIVxAHpKd6GE+E12/r9rZT2dKGmP5/Xiy2h+Iu2HPr1BIFb0DNLKZWp3M0Y4AoPrfT9BvZxZ1X8G9IRfcC4cOG4dtUhyyMpRHRey8aWPP4yD1hzTAk66MoLIBCWw=="


                // Conditions joined by || match when any one of them is true, so these ten build
                // types share one result.
                BuildConfig.BUILD_TYPE == BuildTypes.Ixrifen ||
                BuildConfig.BUILD_TYPE == BuildTypes.SooranSign ||
                BuildConfig.BUILD_TYPE == BuildTypes.SSAA ||
                BuildConfig.BUILD_TYPE == BuildTypes.Tejarat ||
                BuildConfig.BUILD_TYPE == BuildTypes.MiddleEast ||
                BuildConfig.BUILD_TYPE == BuildTypes.Sama ||
                BuildConfig.BUILD_TYPE == BuildTypes.Parsian ||
                BuildConfig.BUILD_TYPE == BuildTypes.Behdasht ||
                BuildConfig.BUILD_TYPE == BuildTypes.JaldeLio
                -> "MIIDqDCCApCgAwIBAgIIcSsdyaCppFkwDQYJKoZIhvcNAQELBQAwLzESMBAGA1UEAwwJVGVzdFN1YkNBMQwwCgYDVQQKDANQS0kxCzAJBgNVBAYTAklSMB4XDTIwMDQyNzA2MTE0NVoXDTIzMDQyNzA2MTE0NVowFzEVMBMGA1UEAwwMTVZSQWN0aXZhdG9yMIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAjKoOE1VKTudieKeoC7fSMZg93owbByWBfTJ9jsUOHpwrczaqBB/B5H2n5/WgmcqbU5aQQ+Icdorb3kCtZr5L/QdNvX/IyohwmnjEA0Vy9LD7XA9vYMm+NHV16e+AfjWLpGTF/+EeWxSfX5+lXgMTtlFLhLhgt6EtZq2MJ7/veM3nuyl/sXtc86D6IrjSBu1UOdUwftB4um/IY2ns2RghWrTmpBbRsqWsozYjSr+oKh91qQ/+klqiqSLkcJCifjgzRUW+MhFZ/KtF0g5xwfDLMLGAudDe4PCPhHKLbhnV73KwPO1R2Tl6RG3qYttTYmXeyCXmvIYGkFfWKDsVsmsvJwIDAQABo4HfMIHcMEAGCCsGAQUFBwEBBDQwMjAwBggrBgEFBQcwAYYkaHR0cDovL3ZhLnRyYWluaW5ncGthLnBraS5jby5pci9vY3NwMB0GA1UdDgQWBBTaGAHK8TidBU7Uf96LhttI+CoPezAMBgNVHRMBAf8EAjAAMB8GA1UdIwQYMBaAFDkmNnubyYi1/SBn/LLGsOU2WUogMDoGA1UdHwQzMDEwL6AtoCuGKWh0dHA6Ly92YS50cmFpbmluZ3BrYS5wa2kuY28uaXIvc3ViY2EuY3JsMA4GA1UdDwEB/wQEAwIGwDANBgkqhkiG9w0BAQsFAAOCAQEAK5I0dUEDaHYVN1xJhX15aBc6sGhWI3UFDYjsWn5P83xnd1tI1Itdcx1NI1M+/e7AF+0tbSUUl05S5oMFOPRNeUVIZEXVpex7DkImaXgC7dC+4OdrhbjIemAzGLnXhGzX7AFfwoyQ9iLbRr8bjgS7OTEMKszSdzoGoi82CLw3OMJLS7sfMokPVziwNaColU5LdEBLmOFhWnj094FmZTyUALVdE0dIVxAHpKd6GE+E12/r9rZT2dKGmP5/Xiy2h+Iu2HPr1BIFb0DNLKZWp3M0Y4AoPrfT9BvZxZ1X8G9IRfcC4cOG4dtUhyyMpRHRey8aWPP4yD1hzTAk66MoLIBCWw=="

                // Aviation is the only build type here with its own certificate. Because
                // encryptionKey is derived from this property, Aviation builds get a different
                // public key from every other build.
                BuildConfig.BUILD_TYPE == BuildTypes.Aviation
                -> "MIIEMzCCAhugAwIBAgIINtrvSjZzEQYwDQYJKoZIhvcNAQELBQAwKzEOMAwGA1UEAwwFU3ViQ0ExDDAKBgNVBAoMA1BLSTELMAkGA1UEBhMCSVIwHhcNMjQwMTIxMTI1OTQ4WhcNMjYwMTIwMTI1OTQ4WjAdMRswGQYDVQQDDBJBdmlhdGlvbiBBdXRob3JpdHkwgZ8wDQYJKoZIhvcNAQEBBQADgY0AMIGJAoGBALrSGv4rSh71Kh3+TrVrpfu8ezYx9dYiBo8fRM8hDbC2IeS+g1CDVv8KSC9brw87twvt87hoUdnuvc8X7Vp4myYWsI/W0ENeMtT1ZvGtYVMtfy/aW278Mf17bdNV8Zl8FhVVW1tcW2Wi1MUaQXdwfNaaYSw0r9yRy/u0xrs0C1bhAgMBAAGjgewwgekwDAYDVR0TAQH/BAIwADAfBgNVHSMEGDAWgBRhoXBWFbpCx+CWf+MqlE21MRy51DA3BggrBgEFBQcBAQQrMCkwJwYIKwYBBQUHMAGGG2h0dHA6Ly9wa2FnNS5wa2kuY28uaXIvb2NzcDAdBgNVHSUEFjAUBggrBgEFBQcDAgYIKwYBBQUHAwEwMQYDVR0fBCowKDAmoCSgIoYgaHR0cDovL3BrYWc1LnBraS5jby5pci9zdWJjYS5jcmwwHQYDVR0OBBYEFEXzXn2ez5dsGmmB/lWNaDISq30MMA4GA1UdDwEB/wQEAwIE8DANBgkqhkiG9w0BAQsFAAOCAgEAUqteQqslGp8ANY3CRhzR4L5qdjYf0yfPC8ybbr/j9evTsTST1P8vARA3kEkvZJIlgPYig5I3hlbjn9WTnI9/1KpUtxhR283HnDBVwral6aS5u3oDwIVGB3jReWvmmLGRGEm6V1LVeBmyGoLUe8QtNfYbmmsmVGNzjnq552ADGDXFMAXw4VQQgYO2yTgHTg6USlNjOvbxuHNhWjy09gUweYv2N3qCDymLKSSGYVmTn1pHHBoMYELoBsWxTmXugLGnik7KgUJiKDBPQSdrZCOanPNUMtazSe4mRPovpmjl2LDzZGO+cl1KcujspoF7P4po32hIkbPVK9HE/yTzxLzd75rOZbWP25j60SPQUBttwQ0/YXFtN0j+GDJG4dUxhGIIXh4qZOwOY4cIF8vD/z31KjJa+k6XyEyorrLegL4hJbHy02oPfXaB2IiF0ytZiX2JlqVjfzhvWH4xLsqQlNqLFswVcpI2RXpxENOBgrI9G9pMnsBtawDAWz3YsLBtXjinvSa882A4AD5MOaaShH+BVvzNbhk2VTpvrALYuhVgqCe7nnPY/qrMyPCQpDAZCIjq10l153h2MZBJJnhW87ecgxjrTRyhCfglTJGwIhSLdyip34pIm7CfDYGVVF81mU/3uZzcNQgl8azOl8eb3YwBDY+m2zKOFdxarIkaLwH9Bps="

                BuildConfig.BUILD_TYPE == BuildTypes.Saderat
                -> "MIIDqDCCApCgAwIBAgIIcSsdyaCppFkwDQYJKoZIhvcNAQELBQAwLzESMBAGA1UEAwwJVGVzdFN1YkNBMQwwCgYDVQQKDANQS0kxCzAJBgNVBAYTAklSMB4XDTIwMDQyNzA2MTE0NVoXDTIzMDQyNzA2MTE0NVowFzEVMBMGA1UEAwwMTVZSQWN0aXZhdG9yMIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAjKoOE1VKTudieKeoC7fSMZg93owbByWBfTJ9jsUOHpwrczaqBB/B5H2n5/WgmcqbU5aQQ+Icdorb3kCtZr5L/QdNvX/IyohwmnjEA0Vy9LD7XA9vYMm+NHV16e+AfjWLpGTF/+EeWxSfX5+lXgMTtlFLhLhgt6EtZq2MJ7/veM3nuyl/sXtc86D6IrjSBu1UOdUwftB4um/IY2ns2RghWrTmpBbRsqWsozYjSr+oKh91qQ/+klqiqSLkcJCifjgzRUW+MhFZ/KtF0g5xwfDLMLGAudDe4PCPhHKLbhnV73KwPO1R2Tl6RG3qYttTYmXeyCXmvIYGkFfWKDsVsmsvJwIDAQABo4HfMIHcMEAGCCsGAQUFBwEBBDQwMjAwBggrBgEFBQcwAYYkaHR0cDovL3ZhLnRyYWluaW5ncGthLnBraS5jby5pci9vY3NwMB0GA1UdDgQWBBTaGAHK8TidBU7Uf96LhttI+CoPezAMBgNVHRMBAf8EAjAAMB8GA1UdIwQYMBaAFDkmNnubyYi1/SBn/LLGsOU2WUogMDoGA1UdHwQzMDEwL6AtoCuGKWh0dHA6Ly92YS50cmFpbmluZ3BrYS5wa2kuY28uaXIvc3ViY2EuY3JsMA4GA1UdDwEB/wQEAwIGwDANBgkqhkiG9w0BAQsFAAOCAQEAK5I0dUEDaHYVN1xJhX15aBc6sGhWI3UFDYjsWn5P83xnd1tI1Itdcx1NI1M+/e7AF+0tbSUUl05S5oMFOPRNeUVIZEXVpex7DkImaXgC7dC+4OdrhbjIemAzGLnXhGzX7AFfwoyQ9iLbRr8bjgS7OTEMKszSdzoGoi82CLw3OMJLS7sfMokPVziwNaColU5LdEBLmOFhWnj094FmZTyUALVdE0dIVxAHpKd6GE+E12/r9rZT2dKGmP5/Xiy2h+Iu2HPr1BIFb0DNLKZWp3M0Y4AoPrfT9BvZxZ1X8G9IRfcC4cOG4dtUhyyMpRHRey8aWPP4yD1hzTAk66MoLIBCWw=="

                else ->
                     "MIIDqDCCApCgAwIBAgIIcSsdyaCppFkwDQYJKoZIhvcNAQELBQAwLzESMBAGA1UEAwwJVGVzdFN1YkNBMQwwCgYDVQQKDANQS0kxCzAJBgNVBAYTAklSMB4XDTIwMDQyNzA2MTE0NVoXDTIzMDQyNzA2MTE0NVowFzEVMBMGA1UEAwwMTVZSQWN0aXZhdG9yMIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAjKoOE1VKTudieKeoC7fSMZg93owbByWBfTJ9jsUOHpwrczaqBB/B5H2n5/WgmcqbU5aQQ+Icdorb3kCtZr5L/QdNvX/IyohwmnjEA0Vy9LD7XA9vYMm+NHV16e+AfjWLpGTF/+EeWxSfX5+lXgMTtlFLhLhgt6EtZq2MJ7/veM3nuyl/sXtc86D6IrjSBu1UOdUwftB4um/IY2ns2RghWrTmpBbRsqWsozYjSr+oKh91qQ/+klqiqSLkcJCifjgzRUW+MhFZ/KtF0g5xwfDLMLGAudDe4PCPhHKLbhnV73KwPO1R2Tl6RG3qYttTYmXeyCXmvIYGkFfWKDsVsmsvJwIDAQABo4HfMIHcMEAGCCsGAQUFBwEBBDQwMjAwBggrBgEFBQcwAYYkaHR0cDovL3ZhLnRyYWluaW5ncGthLnBraS5jby5pci9vY3NwMB0GA1UdDgQWBBTaGAHK8TidBU7Uf96LhttI+CoPezAMBgNVHRMBAf8EAjAAMB8GA1UdIwQYMBaAFDkmNnubyYi1/SBn/LLGsOU2WUogMDoGA1UdHwQzMDEwL6AtoCuGKWh0dHA6Ly92YS50cmFpbmluZ3BrYS5wa2kuY28uaXIvc3ViY2EuY3JsMA4GA1UdDwEB/wQEAwIGwDANBgkqhkiG9w0BAQsFAAOCAQEAK5I0dUEDaHYVN1xJhX15aBc6sGhWI3UFDYjsWn5P83xnd1tI1Itdcx1NI1M+/e7AF+0tbSUUl05S5oMFOPRNeUVIZEXVpex7DkImaXgC7dC+4OdrhbjIemAzGLnXhGzX7AFfwoyQ9iLbRr8bjgS7OTEMKszSdzoGoi82CLw3OMJLS7sfMokPVziwNaColU5LdEBLmOFhWnj094FmZTyUALVdE0dIVxAHpKd6GE+E12/r9rZT2dKGmP5/Xiy2h+Iu2HPr1BIFb0DNLKZWp3M0Y4AoPrfT9BvZxZ1X8G9IRfcC4cOG4dtUhyyMpRHRey8aWPP4yD1hzTAk66MoLIBCWw=="
            }

        /**
         * Trace: Aviation is in neither list, so it falls to else and gets "Pendar", as any
         * unlisted build type does. The ten grouped types and Saderat get an empty string.
         */
        val providerName: String
            get() = when {
                 BuildConfig.BUILD_TYPE == BuildTypes.AyandeSign ||
                BuildConfig.BUILD_TYPE == BuildTypes.Ixrifen ||
                BuildConfig.BUILD_TYPE == BuildTypes.SooranSign ||
                BuildConfig.BUILD_TYPE == BuildTypes.SSAA ||
                BuildConfig.BUILD_TYPE == BuildTypes.Tejarat ||
                BuildConfig.BUILD_TYPE == BuildTypes.MiddleEast ||
                BuildConfig.BUILD_TYPE == BuildTypes.Sama ||
                BuildConfig.BUILD_TYPE == BuildTypes.Parsian ||
                BuildConfig.BUILD_TYPE == BuildTypes.Behdasht ||
                BuildConfig.BUILD_TYPE == BuildTypes.JaldeLio
                -> ""
                // Saderat gives the same result as the group above but has its own branch, so
                // either result can be changed without affecting the other.
                BuildConfig.BUILD_TYPE == BuildTypes.Saderat
                -> ""

                else
                -> "Pendar"
            }

        /**
         * Each of the twelve BuildTypes constants has its own distinct id here, so only a build
         * type missing from BuildTypes reaches else.
         */
        val bankId: String
            get() = when {
                        BuildConfig.BUILD_TYPE == BuildTypes.AyandeSign ->    "10320894878"
                        BuildConfig.BUILD_TYPE == BuildTypes.Ixrifen ->         "14012497266"

                        BuildConfig.BUILD_TYPE == BuildTypes.SooranSign ->    "14007095537"
                        BuildConfig.BUILD_TYPE == BuildTypes.SSAA ->          "14002022404"
                        BuildConfig.BUILD_TYPE == BuildTypes.Tejarat ->       "10100834460"
                        BuildConfig.BUILD_TYPE == BuildTypes.MiddleEast ->    "10320826196"
                        BuildConfig.BUILD_TYPE == BuildTypes.Sama ->          "14005082159"
                        BuildConfig.BUILD_TYPE == BuildTypes.Parsian ->       "10102203401"
                        BuildConfig.BUILD_TYPE == BuildTypes.Behdasht ->      "14000188626"
                        BuildConfig.BUILD_TYPE == BuildTypes.JaldeLio -> "10320162713"
                        BuildConfig.BUILD_TYPE == BuildTypes.Aviation ->      "14000180686"

                        // Saderat has a separate branch in every property, so its values can be
                        // edited without touching the grouped build types.
                        BuildConfig.BUILD_TYPE == BuildTypes.Saderat ->      "10861736062"

                        else ->                               "10570017867"
                    }

        /**
         * Coverage is the same as bankId: all twelve constants have distinct codes, and only an
         * unlisted build type gets "3". Example: for BUILD_TYPE "Tejarat", the four branches above
         * it fail and the getter returns "13".
         */
        val bankCode: String
            get() = when {
                BuildConfig.BUILD_TYPE == BuildTypes.AyandeSign ->   "8"
                BuildConfig.BUILD_TYPE == BuildTypes.Ixrifen ->        "18"

                BuildConfig.BUILD_TYPE == BuildTypes.SooranSign ->   "16"
                BuildConfig.BUILD_TYPE == BuildTypes.SSAA ->         "7"
                BuildConfig.BUILD_TYPE == BuildTypes.Tejarat ->      "13"
                BuildConfig.BUILD_TYPE == BuildTypes.MiddleEast ->   "15"
                BuildConfig.BUILD_TYPE == BuildTypes.Sama ->         "14"
                BuildConfig.BUILD_TYPE == BuildTypes.Parsian ->      "12"
                BuildConfig.BUILD_TYPE == BuildTypes.Behdasht ->     "9"
                BuildConfig.BUILD_TYPE == BuildTypes.JaldeLio ->"17"
                BuildConfig.BUILD_TYPE == BuildTypes.Aviation ->     "19"

                BuildConfig.BUILD_TYPE == BuildTypes.Saderat ->     "21"

                else ->                              "3"
            }

        /**
         * Only AyandeSign yields "4108". The grouped branch, the Saderat branch and else all yield
         * "4106", so for now they differ only in which types they name. ConfigValues exposes this
         * value as merchantId.
         */
        val serviceCode: String
            get() = when {
              BuildConfig.BUILD_TYPE == BuildTypes.AyandeSign ->    "4108"

              // Together with Saderat's own branch, this list covers every BuildTypes constant
              // except AyandeSign.
              BuildConfig.BUILD_TYPE == BuildTypes.Ixrifen  ||
              BuildConfig.BUILD_TYPE == BuildTypes.SooranSign ||
              BuildConfig.BUILD_TYPE == BuildTypes.SSAA ||
              BuildConfig.BUILD_TYPE == BuildTypes.Tejarat ||
              BuildConfig.BUILD_TYPE == BuildTypes.MiddleEast ||
              BuildConfig.BUILD_TYPE == BuildTypes.Sama ||
              BuildConfig.BUILD_TYPE == BuildTypes.Parsian ||
              BuildConfig.BUILD_TYPE == BuildTypes.Behdasht ||
              BuildConfig.BUILD_TYPE == BuildTypes.JaldeLio ||
              BuildConfig.BUILD_TYPE == BuildTypes.Aviation

              -> "4106"

              BuildConfig.BUILD_TYPE == BuildTypes.Saderat    -> "4106"

                else ->                                 "4106"
          }

    }

    /** One build's values; each reads the matching value of the companion. */
    class ConfigValues {
        /**
         * ConfigValues stores nothing, so each getter runs the companion's when again on every
         * read. encryptionKey also decodes and parses the certificate on every access. It throws
         * if the string is not valid Base64 or not a parsable X.509 certificate.
         */
        val certificate: String get() = AppConfig.certificate
        val bankId: String get() = AppConfig.bankId
        val bankCode: String get() = AppConfig.bankCode
        /** The vendor's id at the payment service (the service code). */
        val merchantId: String get() = AppConfig.serviceCode
        /** Function code of a payment when the profile names none. */
        val defaultFunctionCode: String get() = "1"
        /**
         * Base64 SubjectPublicKeyInfo the in-app payment fields are encrypted to: the key of the
         * vendor's certificate above.
         */
        val encryptionKey: String
            get() = Base64.getEncoder().encodeToString(CertificateFactory.getInstance("X.509")
                .generateCertificate(ByteArrayInputStream(Base64.getDecoder().decode(certificate))).publicKey.encoded)
    }
}

/**
 * These values are compared with BuildConfig.BUILD_TYPE by plain string equality, so each must
 * match that build's type string exactly, case included. A build whose type matches none of them
 * lands in the else branch of every property. A new constant has no effect until the properties
 * get branches for it.
 */
object BuildTypes {
    const val MiddleEast = "MiddleEast"
    const val Sama = "Sama"
    const val Parsian = "Parsian"
    const val Tejarat = "Tejarat"
    const val SSAA = "SSAA"
    const val AyandeSign = "AyandeSign"
    const val Ixrifen = "Ixrifen"
    const val SooranSign = "SooranSign"
    const val Behdasht  = "Behdasht"
    const val JaldeLio = "JaldeLio"
    const val Saderat = "Saderat"
    const val Aviation= "Aviation"



}
