/*
 * An activity with no members of its own; all behavior comes from AppCompatActivity.
 */
package ru.valvaria.a2fa.backup.screens;

import androidx.appcompat.app.AppCompatActivity;

public class CreateBackupActivity extends AppCompatActivity {
}
