/*
 * MrzParser picks Passport for TD3 text and IdCard for TD1.
 */
package mrzdocument

/**
 * Kinds of document an MRZ belongs to.
 */
enum class MrzDocument {
    Passport,
    IdCard,
}
